/*
 * Builds the app's main screen. On every creation it checks whether a separate premium package is
 * installed and stores the answer under the "soundswitcher" preference. It then reads that flag
 * back to choose between an ad banner and a hidden banner area, to add " PREMIUM" to the
 * name-and-version label, and to show or hide the buy-premium button. The version text comes from
 * this package's own versionName. Three buttons open the settings screen, a market publisher
 * search and the premium web page.
 */
package com.zentedex.smsnotifier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;

public class SMSNotifier extends Activity {

	/***** CONSTANTS *****/	
	private static final String TAG = "SMSNotifier";
	/**
	 * Set in onCreate from the package manager and left null if that lookup fails, which selects
	 * the label format without a version argument.
	 */
	private String version = null;
	public static final String PREMIUM_URL = "http://www.premium-app.example";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        
        boolean hasPremium = false;
        
        // Check for installed apps
        PackageManager packageManager = getPackageManager();
        try {
        	// Only whether this call throws matters; the returned info is discarded, and
        	// NameNotFoundException means the premium package is absent.
        	packageManager.getPackageInfo("com.zentedex.smsnotifierpremium", 0);
        	hasPremium = true;
        } catch (PackageManager.NameNotFoundException e) {
        	hasPremium = false;
        }
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefsEditor = prefs.edit();

        // The flag is rewritten on every launch, so removing the premium package brings the ads
        // and buy button back the next time this screen is created.
        if (hasPremium) {
        	prefsEditor.putBoolean("soundswitcher", true);
        } else {
        	prefsEditor.putBoolean("soundswitcher", false);
        }
        // The write must happen before the getBoolean reads below, or they would return the
        // previous launch's value or the false default.
        prefsEditor.commit();  // Save preferences
        
        packageManager = getPackageManager();
        try {
	        PackageInfo packageInfo = packageManager.getPackageInfo("com.zentedex.smsnotifier", 0);
	        version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	Log.i(TAG, e.toString());
        }
        
        // The layout must be inflated before any findViewById call, which would otherwise return
        // null.
        setContentView(R.layout.main);
        
        LinearLayout bannerLL = (LinearLayout) findViewById(R.id.main_middle);
        LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bannerLL.setLayoutParams(paramsLL);
        
        // Add ad banner
        if (prefs.getBoolean("soundswitcher", false)) {
        	bannerLL.setEnabled(false);
        	bannerLL.setVisibility(View.GONE);
        }
        else {
        	AdView av = new AdView(this);
        	av.setVisibility(View.VISIBLE);
        	av.setLayoutParams(new ViewGroup.LayoutParams(
        			ViewGroup.LayoutParams.FILL_PARENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT));
        	av.setPrimaryTextColor(0xFFFFFF);
        	av.setBackgroundColor(0x000000);
        	av.setSecondaryTextColor(0xCCCCCC);
        	
        	bannerLL.setEnabled(true);
        	bannerLL.setVisibility(View.VISIBLE);
        	bannerLL.addView(av);
        	bannerLL.invalidate();
        }
        
        TextView aboutLabel = (TextView)findViewById(R.id.aboutAppName);
        aboutLabel.setTextColor(0xFFFF9900);
        String labelText = null;
        if (version != null) {
        	// The version is passed as a format argument with a "v" prefix, so versionName 1.2
        	// appears as v1.2.
        	labelText = getString(R.string.app_name_and_version, "v"+version);
        }
        else {
        	labelText = getString(R.string.app_name_and_version);
        }
        if (prefs.getBoolean("soundswitcher", false)) {
        	labelText += " PREMIUM";
        }
        aboutLabel.setText(labelText);
        
        // Director Settings
        Button preferencesButton = (Button) findViewById(R.id.preferences_button);
        preferencesButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// An explicit intent naming the Preferences activity class, so only that
            		// screen can receive it.
            		Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
            		startActivity(settingsActivity);
            	}
        	});
        
        // Director Market
        Button marketButton = (Button) findViewById(R.id.market_button);
        marketButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		Intent marketActivity = new Intent(Intent.ACTION_VIEW);
            		// A market: URI is handed to whichever installed app handles it; startActivity
            		// throws ActivityNotFoundException if none does.
            		marketActivity.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
            		startActivity(marketActivity);
            	}
        	});
        
        // Buy Premium
        Button premiumButton = (Button) findViewById(R.id.premium_button);
        // The click listener is attached only in the non-premium branch, because premium users
        // never see this button.
        if (prefs.getBoolean("soundswitcher", false)) {
        	premiumButton.setVisibility(View.GONE);
        }
        else {
        	premiumButton.setVisibility(View.VISIBLE);
	        premiumButton.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
	            		Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(PREMIUM_URL));
						startActivity(i);
	            	}
	        	});
        }
    }
    
    @Override
    public void onStart() {
    	// Only logs the lifecycle step and defers to the superclass.
    	Log.i(TAG, "onStart()");
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Log.i(TAG, "onStop()");
    }
    
}
