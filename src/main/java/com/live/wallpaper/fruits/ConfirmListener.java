/*
 * Answers a dialog's positive button by starting a view intent for the store details page of the
 * activity's own package name with ".pro" appended.
 */
package com.live.wallpaper.fruits;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Confirm of the "pro" dialog: opens the pro edition's store page.
 */
public class ConfirmListener implements DialogInterface.OnClickListener
{
  private final Activity activity;

  public ConfirmListener(Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName() + ".pro");
    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }
}
