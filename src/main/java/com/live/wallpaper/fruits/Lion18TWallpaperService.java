/*
 * Wallpaper service that creates LiveWallpaperEngine instances and keeps the screen size and
 * orientation for them. onCreateEngine samples the display metrics and derives the orientation
 * from width against height. onConfigurationChanged then keeps the static landscape flag current.
 */
package com.live.wallpaper.fruits;

import android.content.res.Configuration;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public class Lion18TWallpaperService extends WallpaperService
{
  public static final String QUANTITY = "quantity";
  public static final String SPEED = "speed";

  public static LiveWallpaperEngine instance = null;

  /**
   * Static, so it is shared by every engine; an orientation that is neither portrait nor landscape
   * leaves it unchanged.
   */
  static boolean landscape = false;

  /**
   * Defaults that hold until onCreateEngine reads the real display size.
   */
  int screenWidth = 480, screenHeight = 800;

  final Handler handler = new Handler();

  public Lion18TWallpaperService()
  {
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
      landscape = false;
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
      landscape = true;
  }

  @Override
  public Engine onCreateEngine()
  {
    DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    // A square screen, for example 600 by 600, counts as landscape.
    if (screenWidth < screenHeight)
      landscape = false;
    else
      landscape = true;

    return new LiveWallpaperEngine(this);
  }
}
