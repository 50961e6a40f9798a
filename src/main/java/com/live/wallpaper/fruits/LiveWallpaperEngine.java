/*
 * Animates a live wallpaper: a background color with falling fruit bitmaps, kept as three parallel
 * arrays of kind, x and y. The constructor decodes the images, reads quantity and speed from the
 * default shared preferences, and listens so that later changes are read again. drawFrame paints
 * one frame and, while visible, posts run on the service's handler after FRAME_DELAY. run moves
 * every fruit down and calls drawFrame again, so the loop keeps itself going. Hiding the
 * wallpaper, losing the surface or destroying the engine removes the pending run and stops the
 * loop. The engine also sets itself as the service's static instance and starts an update check in
 * onCreate.
 */
package com.live.wallpaper.fruits;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.selsaria.ctl.VersionControlProcess;

import java.util.Random;

/**
 * The wallpaper's engine: draws the background and the falling fruits, a frame at a time on the
 * service's handler, while the wallpaper is visible.
 */
public class LiveWallpaperEngine extends WallpaperService.Engine
    implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Milliseconds between frames, about 25 frames a second. The tests step the animation in
   * multiples of this delay.
   */
  static final long FRAME_DELAY = 40;
  private static final int[] FRUITS = {R.drawable.apple, R.drawable.orange, R.drawable.lemon, R.drawable.grape};

  private final Lion18TWallpaperService service;
  private final SharedPreferences preferences;
  /**
   * Same order as FRUITS. Each entry of kinds is an index into this array.
   */
  private final Bitmap[] images = new Bitmap[FRUITS.length];
  private final int background;
  private final Random random = new Random();

  private SurfaceHolder holder;
  private boolean visible;

  /**
   * Pixels each fruit moves down per frame.
   */
  int speed;
  // each fruit's kind and top left corner
  int[] kinds = new int[0];
  /**
   * The arrays start empty, so the first readSettings allocates them for any quantity other than
   * 0.
   */
  float[] xs = new float[0];
  float[] ys = new float[0];

  public LiveWallpaperEngine(Lion18TWallpaperService service)
  {
    // Engine is an inner class of WallpaperService, so it must be constructed on the enclosing
    // service instance.
    service.super();
    this.service = service;
    background = service.getResources().getColor(R.color.background);
    for (int i = 0; i < FRUITS.length; i++)
      images[i] = BitmapFactory.decodeResource(service.getResources(), FRUITS[i]);

    preferences = PreferenceManager.getDefaultSharedPreferences(service);
    preferences.registerOnSharedPreferenceChangeListener(this);
    // readSettings places fruits using width() and height(), so the service's screen size must be
    // known before the engine is built.
    readSettings();
    // onDestroy clears this field only while it still points at this engine.
    Lion18TWallpaperService.instance = this;
  }

  /** The drawing area's width: the screen's longer side when it is landscape. */
  int width()
  {
    // Example: a 480×800 screen gives a width of 480 in portrait and 800 in landscape.
    if (Lion18TWallpaperService.landscape)
      return Math.max(service.screenWidth, service.screenHeight);
    return Math.min(service.screenWidth, service.screenHeight);
  }

  int height()
  {
    // The sum minus width() gives the other side: 480+800−800 = 480 in landscape.
    return service.screenWidth + service.screenHeight - width();
  }

  /** Reads quantity and speed as the settings screen keeps them. */
  private void readSettings()
  {
    // Both settings are stored as strings and parsed here. A value that isn't numeric throws
    // NumberFormatException.
    speed = Integer.parseInt(preferences.getString(Lion18TWallpaperService.SPEED, service.getString(R.string.speed_default)));
    int quantity = Integer.parseInt(preferences.getString(Lion18TWallpaperService.QUANTITY, service.getString(R.string.quantity_default)));
    // The arrays are rebuilt only when the quantity changes, so a change of speed alone keeps
    // every fruit where it is. Going from 5 to 20 replaces all 5 fruits with 20 new ones at random
    // heights from 0 to height()−1.
    if (quantity != kinds.length)
    {
      kinds = new int[quantity];
      xs = new float[quantity];
      ys = new float[quantity];
      for (int i = 0; i < quantity; i++)
        place(i, random.nextInt(height()));
    }
  }

  /** Puts fruit i, of a random kind, at a random place across the area, at height y. */
  private void place(int i, float y)
  {
    kinds[i] = random.nextInt(images.length);
    // max(1, …) keeps the bound for nextInt positive when an image is at least as wide as the
    // area; x is then 0. Example: width 480 and an image 64 wide give x from 0 to 415.
    xs[i] = random.nextInt(Math.max(1, width() - images[kinds[i]].getWidth()));
    ys[i] = y;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Fires for any key, so every change re-reads both values.
    readSettings();
  }

  @Override
  public void onCreate(SurfaceHolder surfaceHolder)
  {
    super.onCreate(surfaceHolder);
    VersionControlProcess.getInstance(service.getApplicationContext()).requestUpdate(true);
  }

  @Override
  public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    super.onSurfaceChanged(holder, format, width, height);
    // Stores the holder that drawFrame draws to, and draws right away so the new size shows at
    // once.
    this.holder = holder;
    drawFrame();
  }

  @Override
  public void onSurfaceDestroyed(SurfaceHolder holder)
  {
    super.onSurfaceDestroyed(holder);
    // With no holder, drawFrame returns before posting, so the loop cannot restart until a new
    // surface arrives.
    this.holder = null;
    service.handler.removeCallbacks(this);
  }

  @Override
  public void onVisibilityChanged(boolean visible)
  {
    this.visible = visible;
    if (visible)
      drawFrame();
    else
      service.handler.removeCallbacks(this);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    visible = false;
    service.handler.removeCallbacks(this);
    preferences.unregisterOnSharedPreferenceChangeListener(this);
    // Clears the shared reference only if no newer engine has replaced it.
    if (Lion18TWallpaperService.instance == this)
      Lion18TWallpaperService.instance = null;
  }

  /** One frame: each fruit falls by speed, and one that has left the bottom comes back in at the top. */
  @Override
  public void run()
  {
    int height = height();
    for (int i = 0; i < kinds.length; i++)
    {
      ys[i] += speed;
      // The test is strictly greater. With speed 8 and height 800, a fruit at 796 moves to 804 and
      // is replaced at minus its image's height, just above the top edge.
      if (ys[i] > height)
        place(i, -images[kinds[i]].getHeight());
    }
    drawFrame();
  }

  private void drawFrame()
  {
    // Removing the pending run first keeps at most one run queued. Without it, direct calls from
    // onSurfaceChanged and onVisibilityChanged would add a second loop.
    service.handler.removeCallbacks(this);
    if (holder == null)
      return;

    Canvas canvas = holder.lockCanvas();
    // lockCanvas can return null. Drawing is then skipped, but the next frame is still scheduled.
    if (canvas != null)
    {
      try
      {
        canvas.drawColor(background);
        for (int i = 0; i < kinds.length; i++)
          canvas.drawBitmap(images[kinds[i]], xs[i], ys[i], null);
      } finally
      {
        // Posting in finally returns the canvas even if drawing throws.
        holder.unlockCanvasAndPost(canvas);
      }
    }
    if (visible)
      service.handler.postDelayed(this, FRAME_DELAY);
  }
}
