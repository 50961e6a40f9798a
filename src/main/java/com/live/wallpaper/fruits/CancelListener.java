package com.live.wallpaper.fruits;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel of the "pro" dialog: only closes it.
 */
public class CancelListener implements DialogInterface.OnClickListener
{
  public CancelListener(Activity activity)
  {
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }
}
