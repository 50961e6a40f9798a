/*
 * Starts the Lion18TSetting activity under Robolectric and drives its preference list by key.
 * After each click the main looper is idled, and the next started intent is checked to be a view
 * intent before its address is returned. The tests check the list layout and row binding, the
 * store addresses each item opens, and both buttons of the "pro" dialog.
 */
package com.live.wallpaper.fruits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Lion18TSettingTest
{
  private Lion18TSetting activity;
  private ListView list;

  @Before
  public void open()
  {
    activity = Robolectric.setupActivity(Lion18TSetting.class);
    list = activity.getListView();
  }

  private int position(String key)
  {
    int i = 0;
    // Walks the adapter until the preference key matches. The key must be present in the list.
    while (!key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
      i++;
    return i;
  }

  /** Clicks the item and returns the address that the view intent it started opens, if any. */
  private String click(String key)
  {
    // Clicks the preference's position with no view and id 0, the same path a tap on the row
    // takes.
    list.performItemClick(null, position(key), 0);
    return nextView();
  }

  private String nextView()
  {
    // Runs any work the click posted before the started intents are read.
    shadowOf(Looper.getMainLooper()).idle();
    // The shadow hands out each started intent once, so consecutive calls return later intents or
    // null.
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started == null)
      return null;
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    return started.getDataString();
  }

  // with showad off there is no ad: VersionControlProcessTest turns it off through the update check
  @Test
  public void listsTheItemsUnderTheAdWithTheRowsBound()
  {
    assertTrue(((ViewGroup) list.getParent()).getChildAt(0) instanceof AdView);
    // Seven adapter items in all; the loop below checks the three rec rows.
    assertEquals(7, list.getAdapter().getCount());
    int[] images = {R.drawable.rec1, R.drawable.rec2, R.drawable.rec3};
    int[] labels = {R.string.rec1, R.string.rec2, R.string.rec3};
    for (int i = 0; i < 3; i++)
    {
      // Builds each rec row and checks that the label text and image resource match the same
      // index.
      View row = list.getAdapter().getView(position("rec" + (i + 1)), null, list);
      assertEquals(activity.getString(labels[i]), ((TextView) row.findViewById(R.id.preference_label)).getText().toString());
      assertEquals(images[i], shadowOf(((ImageView) row.findViewById(R.id.preference_image)).getDrawable()).getCreatedFromResId());
    }
  }

  @Test
  public void itemsOpenTheirStorePages()
  {
    assertEquals("market://search?q=pub:\"Sample Publisher\"", click("more"));
    assertEquals("market://details?id=com.livewallpaper.livewallpaper.garfruits", click("rec2"));
    // The "pro" item starts nothing at first; it shows a dialog whose positive button opens the
    // pro page built from the package name.
    assertNull(click("pro"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("market://details?id=com.live.wallpaper.fruits.pro", nextView());
  }

  @Test
  public void proCancelOnlyClosesTheDialog()
  {
    click("pro");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The negative button must neither start an intent nor leave the dialog showing.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertNull(nextView());
    assertFalse(dialog.isShowing());
  }
}
