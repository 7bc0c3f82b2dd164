/*
 * Sound on/off setting, on by default. The constructor writes back the current stored value, or
 * true when the key is absent, so the key is always stored once construction ends.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigiupdater.R;
import app.preferences.PrefsRegistry;

public class SoundsPreference extends BooleanChoicePreference {

	public SoundsPreference(SharedPreferences preferences, PrefsRegistry registry) {
		super(preferences, "soundsPref", registry, R.string.settings_sounds,
				R.string.settings_sounds_on, R.string.settings_sounds_off);
		setDefaultValue(Boolean.TRUE);

		saveBoolean(preferences.getBoolean("soundsPref", true));
	}
}
