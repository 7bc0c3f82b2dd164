package com.tallavia.prodigi.common.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import app.overlay.battery.BlueLightFilter;
import app.overlay.battery.RapidToggleBar;
import app.preferences.RapidToggleListPref;
import app.settings.prefs.BlueLightFilterPreference;

import java.util.List;

/**
 * Started service that restores overlays at boot or restart; the static started flag makes
 * repeated start commands no-ops until the service is destroyed.
 */
public class AlwaysOnService extends Service {

	public final static String logTag = AlwaysOnService.class.getName();
	static public boolean started = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (! started) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			Log.i(logTag, "Starting service");
			// A nonzero filter preference means the blue light filter should be active.
			int filterValue=new BlueLightFilterPreference(sharedPrefs,null).getValue().intValue();
			if(filterValue!=0){
				Log.i(logTag, "Starting BlueLightFilter");
				final BlueLightFilter blueLightFilter = BlueLightFilter.getInstance();
				// Without a WindowManager the overlay cannot be attached, so the level is not
				// applied.
				if(blueLightFilter.windowManager==null)
					Log.w(BlueLightFilter.TAG, "WindowManager is null, blue light filter view not added");
				else {
					blueLightFilter.setLevel(filterValue);
				}
			}

			List<String> rapidToggleItems = new RapidToggleListPref(sharedPrefs,null).getItems();
			// The toggle bar is attached only when at least one item is configured.
			if(rapidToggleItems != null && rapidToggleItems.isEmpty()==false){
				Log.i(logTag, "Starting RapidToggle");
				final RapidToggleBar rapidToggleBar = RapidToggleBar.getInstance();
				// Checking overlayAttached prevents adding the same
				// view twice.
				if(rapidToggleBar.windowManager != null && rapidToggleBar.overlayAttached==false) {
					rapidToggleBar.windowManager.addView(rapidToggleBar.overlayLayout, rapidToggleBar.layoutParams);
					rapidToggleBar.overlayAttached = true;
				}
			}

			started = true;
			// Sticky on the first start so the system recreates the service; later starts return
			// not-sticky.
			return START_STICKY;
		} else {
			Log.i(logTag, "Service already started.");
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onDestroy() {
		Log.i(logTag, "onDestroy()");
		super.onDestroy();
		started = false;

		// If there is a rapid toggle active
		if(RapidToggleBar.instance != null) {
			// Hide the bar
			final RapidToggleBar rapidToggleBar = RapidToggleBar.getInstance();
			// removeView is called only when the bar was added, matching the overlayAttached flag set
			// on start.
			if(rapidToggleBar.windowManager != null && rapidToggleBar.overlayAttached) {
				rapidToggleBar.windowManager.removeView(rapidToggleBar.overlayLayout);
				rapidToggleBar.overlayAttached = false;
			}
			// Clearing the singletons lets a new service start build fresh overlay instances.
			RapidToggleBar.instance = null;
		}

		// Call hide method on the filter
		if(BlueLightFilter.instance != null) {
			BlueLightFilter.getInstance().hide();
			BlueLightFilter.instance = null;
		}
	}
}
