/*
 * Bound service that shares the settings exported by SettingsManager with other processes through
 * the PreferenceService AIDL stub. Every bind returns the same binder instance.
 */
package com.tallavia.prodigi.common.preferences;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.preferences.PreferenceService;
import app.preferences.SettingsManager;

public class PreferenceProviderService extends Service {

	public static final String componentName = PreferenceProviderService.class.getName();

	/**
	 * Manage the inter process communication to share the preferences
	 */
	public final Binder binder = new PreferenceService.Stub() {

		@Override
		public Bundle getBundle() {
			try {
				return SettingsManager.getInstance().exportBundle();
			} catch (Exception e) {
				Log.e(componentName, "Problem occurred while getting preferences");
			}
			// The remote caller receives null whenever the export throws, so callers must handle a
			// null Bundle.
			return null;
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		return this.binder;
	}
}
