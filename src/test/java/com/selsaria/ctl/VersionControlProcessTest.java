/*
 * Tests VersionControlProcess against a local UpdateServer that serves a temporary announcement
 * file. The JVM's HTTPS proxy properties send the app's request through the server's tunnel. Each
 * test starts a check, writes the reply, and idles the main looper: two minutes until the first
 * check, then twelve hours for each later one. The results are read from started activities,
 * posted notifications and the settings screen's ad. Covered are the type 1 dialog, the type 2
 * notification, types 5 and 4 for the ad, skipping the app's own or installed packages, suppressed
 * repeats, and a "0" reply.
 */
package com.selsaria.ctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.live.wallpaper.fruits.Lion18TSetting;
import com.live.wallpaper.fruits.Lion18TWallpaperService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class VersionControlProcessTest
{
  /**
   * The idle spans the tests rely on: the first check comes two minutes after requestUpdate, and
   * each later one twelve hours after that.
   */
  private static final Duration FIRST = Duration.ofMinutes(2), NEXT = Duration.ofHours(12);
  /**
   * The address announcement() builds for com.example.autumn, which confirm buttons and
   * notifications must open.
   */
  private static final String URL = "market://details?id=com.example.autumn";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Path announcements;
  private UpdateServer server;
  private Application app;

  @Before
  public void startServer() throws IOException
  {
    app = RuntimeEnvironment.getApplication();
    announcements = folder.newFile().toPath();
    // Port 0 lets the server pick a free loopback port, which port() then reports.
    server = new UpdateServer(0, announcements);
    // With these proxy properties the app's HTTPS connection becomes a CONNECT to the local
    // server, which answers in TLS itself.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.port()));
  }

  @After
  public void stopServer() throws IOException
  {
    server.close();
    // Clearing the properties keeps later tests off the proxy port that has just been closed.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  private static String announcement(int type, String pkg)
  {
    // Builds a reply with fields separated by "|||": type, message, address, time, package and
    // changes, as the server's line format lists them.
    return type + "|||New wallpaper|||market://details?id=" + pkg + "|||2026-12-01|||" + pkg + "|||Autumn";
  }

  /** The server answers this app's check with the reply; then the time passes. */
  private void serve(String reply, Duration time) throws IOException
  {
    // The file is rewritten before time passes, and the server reads it anew for each request. The
    // leading 193 sits in the bn position, so only a request carrying that bn gets this reply.
    Files.write(announcements, ("193 " + reply).getBytes(StandardCharsets.UTF_8));
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  private Intent nextStarted()
  {
    return shadowOf(app).getNextStartedActivity();
  }

  private static boolean hasAd(Lion18TSetting settings)
  {
    // The ad, when present, is the first child of the list's parent.
    return ((ViewGroup) settings.getListView().getParent()).getChildAt(0) instanceof AdView;
  }

  @Test
  public void wallpaperStartChecksAndTypeOneDialogConfirmViewsTheUrlCancelCloses() throws IOException
  {
    // Creating the engine runs onCreate, which starts the update check. A null holder is enough
    // for that.
    Robolectric.setupService(Lion18TWallpaperService.class).onCreateEngine().onCreate(null);
    serve(announcement(1, "com.example.autumn"), FIRST);
    Intent dialog = nextStarted();
    // Type 1 starts AlertDialogActivity, whose "msg" extra begins with the announcement's message
    // and a newline.
    assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
    assertTrue(dialog.getStringExtra("msg").startsWith("New wallpaper\n"));

    AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class, dialog).setup().get();
    // button1 is the positive button: it views the address and finishes the activity.
    activity.findViewById(android.R.id.button1).performClick();
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(URL, view.getDataString());
    assertTrue(activity.isFinishing());

    // The same intent is rebuilt so that the negative button, button2, can be checked: it finishes
    // without starting anything.
    activity = Robolectric.buildActivity(AlertDialogActivity.class, dialog).setup().get();
    activity.findViewById(android.R.id.button2).performClick();
    assertNull(nextStarted());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void typeTwoPostsTheNotificationThatViewsTheUrl() throws IOException
  {
    VersionControlProcess.getInstance(app).requestUpdate(true);
    serve(announcement(2, "com.example.autumn"), FIRST);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Type 2 posts notification 1, whose content intent views the address.
    Intent view = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(URL, view.getDataString());
  }

  @Test
  public void typesFiveAndFourTurnTheSettingsAdOffAndOn() throws IOException
  {
    VersionControlProcess.getInstance(app).requestUpdate(true);
    // Type 5 removes the ad from a newly opened settings screen, and the next check's type 4
    // brings it back.
    serve(announcement(5, "com.example.one"), FIRST);
    assertFalse(hasAd(Robolectric.setupActivity(Lion18TSetting.class)));
    serve(announcement(4, "com.example.two"), NEXT);
    assertTrue(hasAd(Robolectric.setupActivity(Lion18TSetting.class)));
  }

  @Test
  public void ownOrInstalledPackageShowsNothing() throws IOException
  {
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    // Registers a package as installed, so an announcement naming it can be recognized.
    shadowOf(app.getPackageManager()).installPackage(installed);

    VersionControlProcess.getInstance(app).requestUpdate(true);
    serve(announcement(1, app.getPackageName()), FIRST);
    serve(announcement(1, installed.packageName), NEXT);
    // Neither the app's own package nor the installed one starts anything.
    assertNull(nextStarted());
  }

  @Test
  public void samePackageShowsAgainOnlyAfterTenSkippedChecks() throws IOException
  {
    VersionControlProcess.getInstance(app).requestUpdate(true);
    serve(announcement(1, "com.example.autumn"), FIRST);
    assertNotNull(nextStarted());
    // Ten more checks naming the same package show nothing. The eleventh shows the dialog again.
    for (int i = 0; i < 10; i++)
    {
      serve(announcement(1, "com.example.autumn"), NEXT);
      assertNull(nextStarted());
    }
    serve(announcement(1, "com.example.autumn"), NEXT);
    assertNotNull(nextStarted());
  }

  @Test
  public void noAnnouncementStillSchedulesTheNextCheck() throws IOException
  {
    VersionControlProcess.getInstance(app).requestUpdate(true);
    // A "0" reply shows nothing, yet the check twelve hours later still runs and shows its
    // announcement.
    serve("0", FIRST);
    assertNull(nextStarted());
    serve(announcement(1, "com.example.autumn"), NEXT);
    assertNotNull(nextStarted());
  }
}
