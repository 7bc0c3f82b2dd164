/*
 * Plain string setting that is a value source but not a menu item. It registers under its key the
 * same way PreferenceItem does, keeping the first item per key, and reads as an empty string when
 * the key is absent.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.preferences.Refreshable;
import app.settings.prefs2.ValueSource;

public class StringPreference implements ValueSource, Refreshable {

	public final String key;
	public SharedPreferences preferences;

	public StringPreference(SharedPreferences settings, String key, PrefsRegistry registry) {
		this.preferences = settings;
		this.key = key;
		if (registry != null && !registry.items.containsKey(key)) {
			registry.items.put(key, this);
		}
	}

	@Override
	public Object getValue() {
		return preferences.getString(key, "");
	}

	// no local data needs refreshing
	@Override
	public void refresh() { }

}
