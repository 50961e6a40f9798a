/*
 * Tests the wallpaper engine against a BitmapSurfaceHolder sized to the service's screen. Quantity
 * 5 and speed 8 are stored before the service starts, so the engine's constructor reads them. The
 * setup creates the surface, sizes it and makes the engine visible, which draws the first frame
 * and queues the loop. Frames are then stepped by idling the main looper in multiples of
 * FRAME_DELAY.
 */
package com.live.wallpaper.fruits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperEngineTest
{
  private SharedPreferences settings;
  private Lion18TWallpaperService service;
  private LiveWallpaperEngine engine;
  private BitmapSurfaceHolder screen;

  @Before
  public void showWallpaper()
  {
    settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit writes synchronously, so the values are in place before setupService builds the
    // engine.
    settings.edit().putString(Lion18TWallpaperService.QUANTITY, "5").putString(Lion18TWallpaperService.SPEED, "8").commit();
    service = Robolectric.setupService(Lion18TWallpaperService.class);
    engine = (LiveWallpaperEngine) service.onCreateEngine();
    screen = new BitmapSurfaceHolder(service.screenWidth, service.screenHeight);
    engine.onSurfaceCreated(screen);
    engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, service.screenWidth, service.screenHeight);
    engine.onVisibilityChanged(true);
  }

  private void frames(int count)
  {
    // Each frame posts the next after FRAME_DELAY, so idling count×40 ms runs count frames.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(count * LiveWallpaperEngine.FRAME_DELAY));
  }

  @Test
  public void drawsQuantityFruitsFallingBySpeed()
  {
    assertSame(engine, Lion18TWallpaperService.instance);
    // Every fruit starts at y 0, so one frame at speed 8 puts each at exactly 8.
    Arrays.fill(engine.ys, 0);
    int drawn = screen.frames;
    frames(1);
    assertEquals(drawn + 1, screen.frames);
    int background = service.getResources().getColor(R.color.background);
    assertEquals(5, engine.kinds.length);
    for (int i = 0; i < 5; i++)
    {
      assertEquals(8, engine.ys[i], 0);
      // The point 16 pixels right and below each fruit's corner, which is drawn at y 8, must
      // differ from the background color.
      assertNotEquals(background, screen.bitmap.getPixel((int) engine.xs[i] + 16, 8 + 16));
    }

    settings.edit().putString(Lion18TWallpaperService.QUANTITY, "20").commit();
    // The test expects the change listener to have run by the time commit returns, reallocating
    // the arrays for 20 fruits.
    assertEquals(20, engine.kinds.length);
  }

  @Test
  public void fruitLeavingTheBottomComesBackAtTheTop()
  {
    // Exactly at the bottom is not yet past it. One frame later y is height+8, so the fruit is
    // moved above the top.
    engine.ys[0] = engine.height();
    frames(1);
    assertTrue(engine.ys[0] < 0);
  }

  @Test
  public void hiddenDrawsNoFurtherFrames()
  {
    engine.onVisibilityChanged(false);
    int drawn = screen.frames;
    frames(10);
    // After onVisibilityChanged(false) removes the pending run, ten frames' worth of time draws
    // nothing.
    assertEquals(drawn, screen.frames);
  }

  @Test
  public void landscapeTurnsTheArea()
  {
    Configuration landscape = new Configuration();
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The test expects the service's configuration handler to switch the engine to the landscape
    // area, where width is the longer side.
    service.onConfigurationChanged(landscape);
    assertEquals(Math.max(service.screenWidth, service.screenHeight), engine.width());
    assertEquals(Math.min(service.screenWidth, service.screenHeight), engine.height());
  }
}
