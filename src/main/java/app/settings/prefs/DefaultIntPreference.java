/*
 * Int preference whose default comes from the subclass's getDefaultValue. That method is called
 * once during construction and assigned to defaultValue, so it must not rely on subclass fields.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;

public abstract class DefaultIntPreference extends IntPreference {

	public DefaultIntPreference(SharedPreferences settings, String key,
			PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
		defaultValue = getDefaultValue();
	}

	public abstract int getDefaultValue();

}
