/*
 * Asks a remote endpoint for a directive and acts on it by showing a dialog, posting a
 * notification that opens a link, or switching ads on or off. getInstance hands out one lazily
 * created object and stores the context that every method uses. requestUpdate schedules a run on
 * the object's Handler, and each run does one check and reschedules itself twelve hours later. The
 * last package named in a reply is stored, so repeated replies about the same package are mostly
 * skipped.
 */
package com.selsaria.ctl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;

import com.live.wallpaper.fruits.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The thread process for version check.
 * 
 */
public class VersionControlProcess implements Runnable
{
  private NotificationManager notificationManager;
  /**
   * Created lazily by getInstance and then reused.
   */
  private static VersionControlProcess instance = null;
  /**
   * Static and replaced by each getInstance call that passes a non-null context; every method
   * reads it, so getInstance must get a context before requestUpdate or run is used.
   */
  protected static Context context;

  private final Handler handler = new Handler();
  private boolean stopped = false;
  /**
   * The check flag last passed to requestUpdate; checkForUpdate passes it back when a reply holds
   * no directive.
   */
  private boolean repeating = false;

  public static final String SHOW_AD = "showad";

  private PendingIntent createViewIntent(String url)
  {
    Uri uri = Uri.parse(url);
    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not an
    // activity; FLAG_IMMUTABLE keeps the receiver from changing the wrapped intent.
    return PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Only the first entry is read, by checkForUpdate.
   */
  private static final String[] urls = {"https://market.android.com", "https://market.android.com"};

  /**
   * Counts replies that repeat the stored package; at 10 the next repeat is shown and the count
   * returns to 0, so the 11th repeat in a row is displayed.
   */
  private int retryCount;

  private void checkForUpdate()
  {
    HttpURLConnection connection = null;
    try
    {
      StringBuffer infoBuffer = new StringBuffer();

      // The request url ends up as urls[0] followed by ?bn=193&v=1.2.
      infoBuffer.append(urls[0]);

      infoBuffer.append("?bn=");
      infoBuffer.append(193);
      infoBuffer.append("&");
      infoBuffer.append("v=");
      infoBuffer.append("1.2");
      URL url = new URL(infoBuffer.toString());
      connection = (HttpURLConnection) url.openConnection();
      // Cleared so the same buffer can collect the message text below.
      infoBuffer.delete(0, infoBuffer.length());

      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      // Sends the POST with an empty body and waits for the reply; any code other than 200 ends
      // the check without action.
      int responseCode = connection.getResponseCode();
      if (HttpURLConnection.HTTP_OK == responseCode)
      {
        DataInputStream inputStream = new DataInputStream(connection.getInputStream());
        InputStreamReader isr = new InputStreamReader(inputStream);
        byte[] byteData = readAll(isr);
        isr.close();
        inputStream.close();
        /*
         * Response string format: type|||msg|||url|||time|||package|||changes
         */
        String respdata = new String(byteData, "UTF-8");
        // A first character outside '1' to '6' means no directive, so requestUpdate is called with
        // the current repeating flag, which also resets retryCount.
        char firstChar = respdata.charAt(0);
        if (!(firstChar >= '1' && firstChar <= '6'))
        {
          stopped = false;
          requestUpdate(repeating);
          return;
        } else
        {
          // StringTokenizer treats each '|' as a delimiter and drops empty tokens, so
          // "1|||Hi|||u|||t|||p|||c" yields type 1, msg Hi and so on. A reply with fewer than six
          // fields throws on nextToken and ends in the catch below.
          StringTokenizer tokenizer = new StringTokenizer(respdata, "|||");
          int type = Integer.parseInt(tokenizer.nextToken());
          String msg = tokenizer.nextToken();
          String downUrl = tokenizer.nextToken();
          String publishTime = tokenizer.nextToken();
          String pkgName = tokenizer.nextToken();
          String changes = tokenizer.nextToken();

          // Builds the dialog text: the message, then labelled lines for the download url, the
          // publish time and the package, then the change notes.
          infoBuffer.append(msg);
          infoBuffer.append('\n');
          infoBuffer.append("下载地址:");
          infoBuffer.append(downUrl);
          infoBuffer.append("\n");
          infoBuffer.append("发布时间：");
          infoBuffer.append(publishTime);
          infoBuffer.append('\n');
          infoBuffer.append("最新发布应用：");
          infoBuffer.append(pkgName);
          infoBuffer.append('\n');
          infoBuffer.append(changes);

          SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

          // only handle packages other than this application itself
          if (!context.getPackageName().equals(pkgName))
          {
            // Only packages that are not yet installed are shown; see isPackageInstalled for how
            // system packages are treated.
            boolean isInstalled = isPackageInstalled(context, pkgName);
            if (!isInstalled)
            {
              // An empty string means no package has been stored yet.
              String cachePkg = sp.getString("updatePackage", "");
              if (!cachePkg.equals("") && cachePkg.equals(pkgName))
              {
                // the same package is shown again only after 10 skipped checks
                if (this.retryCount < 10)
                {
                  this.retryCount++;
                } else
                {
                  this.retryCount = 0;
                  handleResult(context, type, infoBuffer.toString(), downUrl);
                }
              } else
              {
                handleResult(context, type, infoBuffer.toString(), downUrl);
              }
            }
            // Written whether or not anything was shown, so the next reply naming this package
            // counts as a repeat.
            Editor editor = sp.edit();
            editor.putString("updatePackage", pkgName);
            editor.commit();
          }
        }
      }
    } catch (Exception e)
    {
      // Network, parsing and missing-field failures are only logged; run still reschedules after
      // this method returns.
      e.printStackTrace();
    } finally
    {
      connection.disconnect();
    }

  }

  private void handleResult(Context context, int type, String message, String url)
  {
    // Types 3 and 6 pass the first-character check but reach the default case and do nothing; a
    // type such as 12 also lands there.
    switch (type)
    {
      case 1: // warning
        Intent intent = new Intent(context, AlertDialogActivity.class);
        intent.putExtra("msg", message);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        break;
      case 2: // notification
        showNotification(url);
        break;
      case 5: // hide ad
      case 4: // show ad
        // Types 4 and 5 share one branch: 4 stores true and 5 stores false, under the key
        // Lion18TSetting reads when it opens.
        setShowAd(type == 4);
        break;
      default:
        break;
    }
  }

  private void setShowAd(boolean showad)
  {

    SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    editor.putBoolean(VersionControlProcess.SHOW_AD, showad);
    editor.commit();
  }

  /**
   * Read stream to byte array
   * 
   * @param reader
   *          InputStream reader
   * @return byte array
   * @throws IOException
   *           exception during read
   */
  private byte[] readAll(InputStreamReader reader) throws IOException
  {
    byte[] byteData = null;
    StringBuffer strBufferReturn = new StringBuffer();
    BufferedReader in = new BufferedReader(reader);
    try
    {
      String thisLine;
      while ((thisLine = in.readLine()) != null)
      {
        // readLine strips line endings, so each line gets a '\n' back, and any text that was read
        // ends with one.
        strBufferReturn.append(thisLine).append("\n");
      }
      byteData = strBufferReturn.toString().getBytes();
    } catch (IOException e)
    {
      e.printStackTrace();
    } finally
    {
      in.close();
    }
    return byteData;
  }

  /**
   * Whether the package is installed on the device, system packages aside.
   * 
   * @param context
   *          the current context
   * @param pkgUpdate
   *          the package to look for.
   * @return installed or not.
   */
  public static boolean isPackageInstalled(Context context, String pkgUpdate)
  {
    boolean installed = false;
    PackageManager pm = context.getPackageManager();
    // Flags 0 requests basic package info only; because system packages are skipped, a system app
    // with the given name counts as not installed.
    List<PackageInfo> packageList = pm.getInstalledPackages(0);

    for (int i = 0; i < packageList.size(); i++)
    {
      PackageInfo packageInfo = packageList.get(i);
      if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
      {
        continue;
      }

      if (pkgUpdate.equals(packageInfo.packageName))
      {
        installed = true;
        break;
      }
    }
    return installed;
  }

  /**
   * Get the only one instance.
   * 
   * @return The only one instance.
   */
  public static VersionControlProcess getInstance(Context ctx)
  {
    // A null argument keeps the context stored earlier.
    if (null != ctx)
    {
      context = ctx;
    }
    if (null == instance)
    {
      instance = new VersionControlProcess();
    }
    return instance;
  }

  protected void showNotification(String url)
  {
    Resources res = context.getResources();
    String warnTitle = res.getString(R.string.update_ticker);
    String updateTitle = res.getString(R.string.update_title);
    String updateMessage = res.getString(R.string.update_text);

    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int icon = R.drawable.icon;
    long when = System.currentTimeMillis();
    // Tapping the notification opens the url through createViewIntent.
    Notification notification = new Notification(icon, warnTitle, when);
    PendingIntent contentIntent = createViewIntent(url);
    notification.setLatestEventInfo(context, updateTitle, updateMessage, contentIntent);
    notification.defaults = Notification.DEFAULT_SOUND;
    // Assigning instead of OR-ing leaves FLAG_AUTO_CANCEL as the only flag, so the notification
    // disappears once tapped.
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    // The fixed id 1 makes each new notification replace the previous one instead of stacking.
    int newNotificationID = 1;
    notificationManager.notify(newNotificationID, notification);
  }

  /**
   * Request thread to update.
   */
  public void requestUpdate(boolean check)
  {
    SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    editor.putString("packageName", context.getPackageName());

    editor.commit();

    // Each call resets the repeat counter, so a call between checks restarts the count of skipped
    // repeats.
    retryCount = 0;

    if (!this.stopped)
    {

      // With check true, any pending run is replaced by one two minutes (120000 ms) out; with
      // check false, the pending run is cancelled.
      this.repeating = check;
      if (this.repeating)
      {
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, 2 * 60 * 1000);
      } else
      {
        this.handler.removeCallbacks(this);
      }
    }
  }

  /**
   * Runs one check and schedules the next one.
   */
  @Override
  public void run()
  {
    // Whatever checkForUpdate scheduled is replaced here by one run twelve hours (43200000 ms)
    // later, so runs keep going until requestUpdate(false) is called between them.
    checkForUpdate();
    this.handler.removeCallbacks(this);
    this.handler.postDelayed(this, 12 * 60 * 60 * 1000);
  }

}
