/*
 * Stand-in for the ad SDK's AdView (an ad service is not rebuilt here): a plain view of banner
 * height with "Ad" on it, so the screen shows where the banner goes. It fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
  public AdView(Activity activity, AdSize adSize, String publisherId)
  {
    super(activity);
    setText("Ad");
    setGravity(Gravity.CENTER);
    setTextColor(Color.BLACK);
    setBackgroundColor(Color.LTGRAY);
    setMinHeight((int) (adSize.height * activity.getResources().getDisplayMetrics().density));
  }

  public void loadAd(AdRequest request)
  {
  }

  public void stopLoading()
  {
  }

  public void destroy()
  {
  }
}
