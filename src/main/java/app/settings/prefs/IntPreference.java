/*
 * Int setting read from its key, with defaultValue as the fallback. The value -1 marks that no
 * default has been set.
 */
package app.settings.prefs;

import android.content.SharedPreferences;
import android.util.Log;

import app.preferences.PrefsRegistry;

public abstract class IntPreference extends PreferenceItem<Integer> {

	public int defaultValue = -1;
	
	public IntPreference(SharedPreferences settings, String key, PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
	}

	@Override
	public Integer getValue() {
		return preferences.getInt(key, defaultValue);
	}
	
	/**
	 * With no default set, this only logs an error and writes nothing. Otherwise it goes through
	 * saveValue, so a subclass override of that method runs with its side effects.
	 */
	public void restoreDefault() {
		if (defaultValue == -1) {
			Log.e("IntPreferenceItem", "*** onRestore-> DEFAULT VALUE NOT SET !!! for " + key);
		} else {
    		saveValue(defaultValue);
		}
	}
	
	/**
	 * Any int is written as given, with no range check, and commit writes synchronously.
	 */
	public void saveValue(int index) {
		SharedPreferences.Editor settingsEditor = preferences.edit();
		settingsEditor.putInt(key, index);
		settingsEditor.commit();
	}

	
}
