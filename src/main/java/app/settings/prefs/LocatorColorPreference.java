/*
 * Locator colour choice stored as an int index into a localized list, with default 0. It wraps at
 * both ends and carries the refresh-colors action.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import app.menu.MenuNavigator;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;

public class LocatorColorPreference extends ChoicePreference {

	public LocatorColorPreference(SharedPreferences settings, PrefsRegistry registry) {
		super(settings, "listLocatorColorPref", registry, R.string.settings_locator_color);
		action = MenuNavigator.REFRESH_COLORS_ACTION;
		wrapAround = true;
	}

	@Override
	public void populateItems(ArrayList<LocalizedString> list) {
		list.addAll(CommonApplication.resourceHelper.getLocalizedList(R.array.settings_LocatorColor));
	}

	@Override
	public int getDefaultValue() {
		return 0;
	}
}
