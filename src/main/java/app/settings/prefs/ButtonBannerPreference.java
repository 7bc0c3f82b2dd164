/*
 * Choice list for the button banner, stored as an int index with default 0. The item is hidden
 * whenever the device settings suppress or override the banner.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import app.preferences.PrefsRegistry;
import app.preferences.SettingsManager;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;

public class ButtonBannerPreference extends ChoicePreference {

    public ButtonBannerPreference(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "buttonBannerListPref", registry, R.string.settings_button_banner);
    }

    @Override
    public void populateItems(ArrayList<LocalizedString> list) {
        list.addAll(CommonApplication.resourceHelper.getLocalizedList(R.array.settings_ButtonBanner));
    }

    /**
     * Both device checks must be false for the item to show. If either one is true, the item is
     * left out of the menu.
     */
    @Override
    public boolean isVisible() {
        return !SettingsManager.getInstance().deviceSettings.suppressesButtonBanner() && !SettingsManager.getInstance().deviceSettings.overridesButtonBanner();
    }

    @Override
    public int getDefaultValue() {
        return 0;
    }
}
