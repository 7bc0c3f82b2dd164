/*
 * Stores the chosen blue-light filter level as an int index into a localized choice list and
 * applies each saved choice straight to the BlueLightFilter overlay. Index 0 turns the overlay
 * off, and any other index becomes its level. Stepping through the choices uses the inherited
 * ChoicePreference logic, with wrapping on, and the item carries the refresh-colors action.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import app.menu.MenuNavigator;
import app.overlay.battery.BlueLightFilter;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;

public class BlueLightFilterPreference extends ChoicePreference {

    public BlueLightFilterPreference(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "listBlueLightFilterPref", registry, R.string.settings_blue_light_filter);
        action = MenuNavigator.REFRESH_COLORS_ACTION;
        wrapAround = true;
    }

    @Override
    public void populateItems(ArrayList<LocalizedString> list) {
        list.addAll(CommonApplication.resourceHelper.getLocalizedList(R.array.settings_BlueLightFilter));
    }

    @Override
    public void saveValue(int index) {
        SharedPreferences.Editor settingsEditor = preferences.edit();
        settingsEditor.putInt(key, index);
        settingsEditor.commit();
        // The index is committed before the overlay call. Index 0 hides the overlay rather than
        // setting level 0, while index 2, for example, calls setLevel(2).
        if(index == 0) {
            BlueLightFilter.getInstance().hide();
        } else {
            BlueLightFilter.getInstance().setLevel(index);
        }
    }

    @Override
    public int getDefaultValue() {
        return 0;
    }
}
