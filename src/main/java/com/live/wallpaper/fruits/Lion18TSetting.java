/*
 * Settings screen for the wallpaper, built from R.xml.settings, with an optional banner ad stacked
 * above the preference list. The showad flag in the default shared preferences file decides
 * whether the ad appears, and VersionControlProcess can switch that flag from a server reply.
 * Clicks on keyed rows open store pages or a pro-version dialog, and the normal click handling
 * still runs afterwards.
 */
package com.live.wallpaper.fruits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Application's basic set included.
 * 
 */
public class Lion18TSetting extends PreferenceActivity
{

  /**
   * Stays null when ads are hidden, which is how onDestroy decides whether there is an ad view to
   * release.
   */
  private AdView adView;
  private LinearLayout adContainer = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      // Reads the same file and key that VersionControlProcess.setShowAd writes, and shows the ad
      // when nothing has been stored yet.
      boolean show = this.getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("showad", true);
      if( show )
      {
        this.adContainer = new LinearLayout(this);
        this.adContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        this.adContainer.setOrientation(LinearLayout.VERTICAL);
        
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
          
        AdRequest ad = new AdRequest();
    
        // These extras ask for a black background with white text, links and urls.
        Map<String, Object> extras = new HashMap<String, Object>();
        
        extras.put("color_bg", "000000");
        extras.put("color_bg_top", "000000");
        extras.put("color_border", "000000");
        extras.put("color_link", "FFFFFF");
        extras.put("color_text", "FFFFFF");
        extras.put("color_url", "FFFFFF");

        ad.setExtras(extras);
        this.adView.loadAd(ad);
        this.adContainer.addView(adView);
        
        // Custom content for a PreferenceActivity must contain a ListView with the id
        // android.R.id.list, because that list is where the preferences are shown.
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        listView.setDrawSelectorOnTop(false);
        this.adContainer.addView(listView);
        
        setContentView(this.adContainer);
      }
      
      // Runs in both branches; when no ad is shown, the activity's default layout holds the list.
      addPreferencesFromResource(R.xml.settings);
  }
  
@Override
  protected void onDestroy()
  {
  
    // the ad view only exists when ads are shown
    if (this.adView != null)
    {
      this.adView.stopLoading();
      this.adView.destroy();
    }
    
  super.onDestroy();
}

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
  {
    // Keys come from R.xml.settings; a null key or one matching no case falls straight through to
    // the default handling.
    String key = preference.getKey();
    Intent intent = null;
    
    if( "more".equals(key) )
    {      
      // Opens a store search by publisher, while rec1 to rec3 open the detail pages of single
      // packages.
      Uri uri = Uri.parse("market://search?q=pub:\"Sample Publisher\"");
      intent = new Intent( Intent.ACTION_VIEW, uri );
      startActivity(intent);
    }else if( "rec2".equals(key) )
    {
      Uri uri = Uri.parse("market://details?id=com.livewallpaper.livewallpaper.garfruits");
      intent = new Intent( Intent.ACTION_VIEW, uri );
      startActivity(intent);
    }else if( "rec3".equals(key) )
    {
      Uri uri = Uri.parse("market://details?id=com.live.wallpaper.mapleleaf");
      intent = new Intent( Intent.ACTION_VIEW, uri );
      startActivity(intent);
    }else if( "rec1".equals(key) )
    {
      Uri uri = Uri.parse("market://details?id=com.live.wallpaper.fruits");
      intent = new Intent( Intent.ACTION_VIEW, uri );
      startActivity(intent);
    }else if( "pro".equals(key) )
    {
      new AlertDialog.Builder(this)
      .setTitle(R.string.pro_title)
      .setMessage(R.string.pro_message)
      .setPositiveButton(R.string.pro_confirm, new ConfirmListener(this) )
      .setNegativeButton(R.string.pro_cancel, new CancelListener(this) )
      .create().show();
    }
   
    // Reached after every branch, so the superclass still handles each click, including any nested
    // screens.
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }
}
