/*
 * Yes/no setting whose default is false with the first constructor and true with the second, which
 * also takes its own key, texts and registry. The first constructor passes a null registry, so
 * that instance is not added to any registry.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigiupdater.R;
import app.preferences.PrefsRegistry;

public class DisableExitPreference extends BooleanChoicePreference {

	public DisableExitPreference(SharedPreferences preferences, PrefsRegistry registry) {
		super(preferences, "disableExitToAndroidPref", null,
				R.string.settings_disable_exit_to_android, R.string.settings_yes, R.string.settings_no);
		setDefaultValue(Boolean.FALSE);
	}
	
	public DisableExitPreference(SharedPreferences preferences, String key,
			PrefsRegistry registry, int titleId, int onTextId, int offTextId) {
		super(preferences, key, registry, titleId, onTextId, offTextId);
		setDefaultValue(Boolean.TRUE);
	}
}
