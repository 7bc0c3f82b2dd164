/*
 * Boolean setting kept under its key. When the key is absent it reads as defaultValue, which is
 * true unless setDefaultValue changes it.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;

public abstract class BooleanPreference extends PreferenceItem<Boolean> {

	public boolean defaultValue = true;
	
	public BooleanPreference(SharedPreferences settings, String key, PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
	}
	
	@Override
	public Boolean getValue() {
		return preferences.getBoolean(key, defaultValue);
	}

	public void setDefaultValue(Boolean value) {
		defaultValue = value;
	}
	
	/**
	 * Activate and toggle both flip the stored value and always report a change, so either
	 * direction inverts the setting.
	 */
	@Override
	public boolean activate(boolean isPressed) {
		saveBoolean(!getValue());
		return true;
	}
	
	/**
	 * commit writes synchronously, so a getValue right after this returns the new value.
	 */
	public void saveBoolean(boolean value) {
		SharedPreferences.Editor settingsEditor = preferences.edit();
		settingsEditor.putBoolean(key, value);
		settingsEditor.commit();
	}
	
	@Override
	public boolean toggle(boolean isPressed) {
		saveBoolean(!getValue());
		return true;
	}
}
