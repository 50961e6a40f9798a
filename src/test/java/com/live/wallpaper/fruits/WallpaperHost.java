package com.live.wallpaper.fruits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: it does the host's part, as Android does, and nothing else.
 * The README's start command runs it; the plain test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost
{
  @Test
  public void start() throws IOException
  {
    // the wallpaper is set: Android creates the service, takes its engine and shows it on a surface
    Lion18TWallpaperService service = Robolectric.setupService(Lion18TWallpaperService.class);
    WallpaperService.Engine engine = service.onCreateEngine();
    BitmapSurfaceHolder screen = new BitmapSurfaceHolder(service.screenWidth, service.screenHeight);
    engine.onCreate(screen);
    engine.onSurfaceCreated(screen);
    engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, service.screenWidth, service.screenHeight);
    engine.onVisibilityChanged(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    save(screen.bitmap, "target/wallpaper.png");
    System.out.println("wallpaper: " + screen.frames + " frames drawn, the last in target/wallpaper.png");

    // the picker's Settings button opens the settings over the hidden wallpaper
    engine.onVisibilityChanged(false);
    View settings = Robolectric.setupActivity(Lion18TSetting.class).getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);
    settings.draw(new Canvas(picture));
    save(picture, "target/settings.png");
    System.out.println("settings: target/settings.png");

    // two minutes on, the update check runs
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    for (Intent started; (started = shadowOf(service.getApplication()).getNextStartedActivity()) != null; )
      System.out.println("started: " + started + " msg=" + started.getStringExtra("msg") + " url=" + started.getStringExtra("url"));
    NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(notifications).getAllNotifications())
    {
      Intent view = shadowOf(notification.contentIntent).getSavedIntent();
      System.out.println("notification: " + notification.tickerText + ", opens " + view.getAction() + " " + view.getDataString());
    }
  }

  private static void save(Bitmap bitmap, String path) throws IOException
  {
    try (FileOutputStream out = new FileOutputStream(path))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
