/*
 * Float setting read from its key, falling back to defaultValue, which is -1 until setDefaultValue
 * changes it. saveFloat commits synchronously, so the next getValue returns the new value.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;

public abstract class FloatPreference extends PreferenceItem<Float> {
	
	public float defaultValue = -1;
	
	public FloatPreference(SharedPreferences settings, String key, PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
	}

	@Override
	public Float getValue() {
		return preferences.getFloat(key, defaultValue);
	}

	public void setDefaultValue(Float value) {
		defaultValue = value;
	}
	
	public void saveFloat(float value) {
		SharedPreferences.Editor settingsEditor = preferences.edit();
		settingsEditor.putFloat(key, value);
		settingsEditor.commit();
	}
}
