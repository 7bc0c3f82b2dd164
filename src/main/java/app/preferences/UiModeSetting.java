/*
 * Chooses the user interface mode from three keys, standard, simple and basic, stored under
 * "userInterfaceMode", with labels that depend on the "vendorAPHPref" flag. The is...Mode
 * predicates combine the stored key with that same flag, so one stored key can mean different
 * modes depending on it. Other settings, such as exam mode and the notes setting, read these
 * predicates through SettingsManager.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.settings.prefs.ListEntry;
import app.settings.prefs.ListPreference;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.ArrayList;

public class UiModeSetting extends ListPreference implements ConfigurableList {

    public static final int initialIndex = 0;

    public UiModeSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "userInterfaceMode", null, R.string.settings_ui_selection);
    }

    @Override
    public void populate(ArrayList<ListEntry> list) {
        ProdigiResources res = CommonApplication.resourceHelper;
        // Both branches add the same keys in the same order and default to standard; only the
        // labels differ, so stored keys stay valid when the vendor flag changes.
        if (isVendorAphEnabled()) {
            LocalizedString standardLabel = res.getLocalized(R.string.settings_ui_advanced_aph);
            LocalizedString simpleLabel = res.getLocalized(R.string.settings_ui_standard);
            LocalizedString basicLabel = res.getLocalized(R.string.settings_ui_basic);
            ListEntry standardEntry = new ListEntry(standardLabel, "settings_mode_standard");
            ListEntry simpleEntry = new ListEntry(simpleLabel, "settings_mode_simple");
            ListEntry basicEntry = new ListEntry(basicLabel, "settings_mode_basic");

            list.add(standardEntry);
            list.add(simpleEntry);
            list.add(basicEntry);
            setDefaultValue(standardEntry);
        } else {
            LocalizedString standardLabel = res.getLocalized(R.string.settings_ui_standard_carousel);
            LocalizedString simpleLabel = res.getLocalized(R.string.settings_ui_standard_Tile);
            LocalizedString basicLabel = res.getLocalized(R.string.settings_ui_simple);
            ListEntry standardEntry = new ListEntry(standardLabel, "settings_mode_standard");
            ListEntry simpleEntry = new ListEntry(simpleLabel, "settings_mode_simple");
            ListEntry basicEntry = new ListEntry(basicLabel, "settings_mode_basic");

            list.add(standardEntry);
            list.add(simpleEntry);
            list.add(basicEntry);
            setDefaultValue(standardEntry);
        }
    }

    @Override
    public ListEntry getValue() {
        ListEntry entry;
        try {
            entry = super.getValue();
        } catch (ClassCastException e) {
            boolean isAPH = preferences.getBoolean("userInterfaceMode", true);
            if (isAPH) {
                entry = items.get(indexOfKey("settings_mode_standard"));
            } else {
                entry = items.get(indexOfKey("settings_mode_simple"));
            }
        }

        return entry;
    }

    /**
     * With the vendor flag off this returns false even for the standard key; isSimplifiedMode
     * covers that case.
     */
    public boolean isStandardMode() {
        return getValue().key.equals("settings_mode_standard") && isVendorAphEnabled();
    }

    public boolean isBasicMode() {
        return getValue().key.equals("settings_mode_basic") && isVendorAphEnabled();
    }

    public boolean isBasicNonVendorMode() {
        return getValue().key.equals("settings_mode_basic") && !isVendorAphEnabled();
    }

    public boolean isSimpleMode() {
        return getValue().key.equals("settings_mode_simple") && isVendorAphEnabled();
    }

    /**
     * True for standard with or without the vendor flag, and for simple without it; vendor simple
     * and basic in either case give false.
     */
    public boolean isSimplifiedMode() {
        return (getValue().key.equals("settings_mode_standard") && !isVendorAphEnabled()) ||
                isSimpleNonVendorMode() ||
                isStandardMode();
    }

    public boolean isSimpleNonVendorMode() {
        return getValue().key.equals("settings_mode_simple") && !isVendorAphEnabled();
    }

    public boolean isVendorAphEnabled() {
        return preferences.getBoolean("vendorAPHPref", false);
    }

    @Override
    public boolean isEnabled() {
        // The mode list is locked while the exam-mode check returns true; passing false keeps that
        // check from showing its toast and error beep.
        return !SettingsManager.getInstance().examMode.checkExamRestriction(false);
    }

    @Override
    public boolean isAlwaysSpoken() {
        return false;
    }
}
