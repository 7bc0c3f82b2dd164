/*
 * Holds every preference object for the process, built once by getInstance from the "imported"
 * SharedPreferences. The constructor creates the preferences against one PrefsRegistry and adds
 * most of them as language listeners. exportBundle and importBundle copy supported value types
 * between SharedPreferences and a Bundle; PreferenceServiceConnector brings in remote preferences
 * through importBundle. recordValue and hasChanged let a caller take a snapshot and later test
 * each value. getDataProvider creates the ImageProcessingManager on first use.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import app.banner.item.ImageProcessingManager;
import app.device.input.ClockFormatPref;
import app.device.input.BrightnessController;
import app.menu2.VolumeMenuItem;
import app.settings.exam.ExamModeGroup;
import app.settings.prefs.BlueLightFilterPreference;
import app.settings.prefs.ButtonBannerPreference;
import app.settings.prefs.ColorMenuPreference;
import app.settings.prefs.ColorSchemePreference;
import app.settings.prefs.DisableExitPreference;
import app.settings.prefs.FontSizePreference;
import app.settings.prefs.ListEntry;
import app.settings.prefs.LocatorColorPreference;
import app.settings.prefs.SoundsPreference;
import app.settings.prefs2.ButtonBannerPref;
import app.settings.prefs2.LanguagePref;
import app.settings.prefs2.ValueSource;
import app.ui.events.AccessibilityFlags;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SettingsManager {


    public static final String TAG = "c.c.b.a.h.c";

    public final ColorSchemePreference colorScheme;

    public PrefsRegistry registry;

    public final LocatorColorPreference locatorColor;

    public final FontSizePreference fontSize;

    public final ButtonBannerPreference buttonBannerPreference;
    /**
     * Keyed weakly by the caller object, so a snapshot disappears once its caller is garbage
     * collected. Each inner map holds one recorded value per ValueSource.
     */
    public final Map<Object, HashMap<ValueSource<?>,Object>> snapshots = new WeakHashMap<>();

    public final ButtonBannerPref buttonBanner;

    public final LanguagePref language;

    public final PinchZoomPref pinchZoom;
    public final RightEdgePref rightEdge;
    public final LeftEdgePref leftEdge;
    public final UiModeSetting uiMode;
    public final BrightnessController brightnessController;
    public final  ExamModeGroup examMode;
    public final SoundsPreference sounds;
    public final BlueLightFilterPreference blueLightFilter;
    public final SpeechSetting speech;
    public final DisableExitPreference disableExit;
    public final VolumeMenuItem volumeMenuItem;
    public final DeviceSettings deviceSettings;
    public final GesturePref actionGesture;

    public ImageProcessingManager dataProvider;
    public SharedPreferences prefs;

    /**
     * Returns true when the caller has no snapshot. Otherwise it removes the recorded value as it
     * compares, so a recording answers only one check. Example: record "a", then a check with "a"
     * gives false, and a second check compares against null and gives true.
     */
    public boolean hasChanged(ValueSource<?> value, Object from) {
        Map<ValueSource<?>, Object> map = snapshots.get(from );
        if(map==null){
            return true;
        }
        Object newValue = value.getValue();
        Object oldValue = map.remove( value );
        if(newValue==null) {
            return oldValue != null;
        }
        return !newValue.equals(oldValue);
    }

    /**
     * Synchronized so that concurrent first calls create only one manager. It is built from
     * colorScheme, which the constructor sets.
     */
    public synchronized ImageProcessingManager getDataProvider(){
        if(dataProvider ==null){
            dataProvider = new ImageProcessingManager(colorScheme);
        }
        return dataProvider;
    }

    /**
     * Recording the same source again for the same caller overwrites the earlier value.
     */
    public void recordValue(ValueSource<?> value, Object from){
        if(!snapshots.containsKey(from)){
            snapshots.put(from, new HashMap<>());
        }
        snapshots.get(from).put(value, value.getValue());
    }

    public Bundle exportBundle(){
        Map<String,?> prefsMap = prefs.getAll();

        Bundle prefsBundle = new Bundle();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()){
            Object value = entry.getValue();
            // Only the five types below are copied. Anything else, such as a string set, is logged
            // and left out.
            if (value instanceof Boolean) {
                prefsBundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof String) {
                prefsBundle.putString(entry.getKey(), (String)value);
            } else if (value instanceof Integer) {
                prefsBundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Float) {
                prefsBundle.putFloat(entry.getKey(), (Float) value);
            } else if (value instanceof Long) {
                prefsBundle.putLong(entry.getKey(), (Long) value);
            } else {
                Log.e(TAG, "No valid conversion for " + entry.getKey() + "=" + entry.getValue());
            }
        }
        return prefsBundle;
    }

    public void importBundle(Bundle bundle) {
        // All puts go into one editor that is committed after the loop, so the writes land
        // together.
        SharedPreferences.Editor editor = prefs.edit();

        for(String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Boolean) {
                // "vendorAPHPref" is stored like any boolean, and also passed on to the UI mode
                // setting when its value differs there.
                boolean isVendorAPH = key.equals("vendorAPHPref");

                editor.putBoolean(key, (Boolean) value);

                if (isVendorAPH) {
                    UiModeSetting uiModeSetting = SettingsManager.getInstance().uiMode;
                    boolean vendorAPHPref = (Boolean) value;
                    if (vendorAPHPref != uiModeSetting.preferences.getBoolean("vendorAPHPref", false)) {
                        SharedPreferences.Editor vendorAPHEditor = uiModeSetting.preferences.edit();

                        vendorAPHEditor.putBoolean("vendorAPHPref", vendorAPHPref);
                        // Written at once through the UI mode's own editor, before the main batch
                        // is committed.
                        vendorAPHEditor.apply();

                        String uiModeName = "settings_mode_standard";
                        // The standard mode name is kept if the value cannot be read as a mode
                        // entry.
                        try{
                            uiModeName = uiModeSetting.getValue().key;
                        } catch (ClassCastException e) {
                        }

                        // The speech off entry is appended and then removed by the index that
                        // indexOfKey returns. When that is the earlier position, the net effect is
                        // moving the entry to the end.
                        if (vendorAPHPref && (uiModeName.equals("settings_mode_simple") || uiModeName.equals("settings_mode_basic"))) {
                            SpeechSetting speechSetting = SettingsManager.getInstance().speech;

                            ListEntry off = speechSetting.items.get(speechSetting.indexOfKey("settings_speech_off"));
                            speechSetting.items.add(off);

                            speechSetting.items.remove(speechSetting.indexOfKey("settings_speech_off"));
                        }

                        uiModeSetting.refresh();
                    }
                }
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key,(Float)value);
            } else if (value instanceof Long) {
                editor.putLong(key,(Long) value);
            } else {
                Log.e(TAG, "No valid conversion for " + key + "=" + value);
            }
        }
        // commit writes synchronously, so the values are stored when the method returns.
        editor.commit();
    }

    /**
     * True only while getInstance is building the instance.
     */
    public static boolean initializing;

    public static SettingsManager instance;

    public static boolean isInitialized(){
        return instance != null;
    }

    /**
     * Locks the class so that concurrent first calls build a single instance.
     */
    public static SettingsManager getInstance(){
        synchronized (SettingsManager.class) {
            if(!isInitialized()){
                Log.i(TAG,"Initializing preferences...");
                initializing = true;
                try {
                    // The file is opened with MODE_MULTI_PROCESS and reopened by the same name for
                    // the constructor.
                    SharedPreferences from = CommonApplication.context.getSharedPreferences("imported", Context.MODE_MULTI_PROCESS);

                    SharedPreferences.Editor editor = from.edit();

                    // A UI mode stored as a boolean is rewritten as the matching mode name
                    try {
                        // getString throws ClassCastException when the key holds a boolean. True
                        // becomes the standard mode name and false the simple one.
                        from.getString("userInterfaceMode", "settings_mode_standard");
                    } catch (ClassCastException e) {
                        if (from.getBoolean("userInterfaceMode", true)) {
                            editor.putString("userInterfaceMode", "settings_mode_standard");
                        } else {
                            editor.putString("userInterfaceMode", "settings_mode_simple");
                        }
                    }

                    // Committed before construction so the preferences read the string form.
                    editor.commit();

                    instance = new SettingsManager(CommonApplication.context.getSharedPreferences("imported", Context.MODE_MULTI_PROCESS));
                } finally {
                    initializing = false;
                }
            }
        }
        return instance;
    }

    /**
     * language is built first because the later preferences add themselves to its listeners.
     */
    public SettingsManager(SharedPreferences preferences){
        this.prefs = preferences;
        this.registry = new PrefsRegistry();

        buttonBanner = new ButtonBannerPref(preferences);
        deviceSettings = new DeviceSettings(preferences);

        language = new LanguagePref(preferences);
        // Kept only through its entry in CommaListPref.instances, not in a field.
        new RapidToggleListPref(preferences, registry);
        buttonBannerPreference = new ButtonBannerPreference(preferences, registry);
        language.listeners.add(buttonBannerPreference);

        // AccessibilityFlags.useColorMenu chooses which color preference class is built.
        colorScheme = AccessibilityFlags.useColorMenu ? new ColorMenuPreference(preferences, registry) : new ColorSchemePreference(preferences, registry);
        language.listeners.add(colorScheme);

        examMode = new ExamModeGroup(preferences, registry);
        language.listeners.add(examMode);

        fontSize = new FontSizePreference(preferences, registry);
        language.listeners.add(fontSize);

        leftEdge = new LeftEdgePref(preferences, registry);
        language.listeners.add(leftEdge);
        pinchZoom = new PinchZoomPref(preferences, registry);
        language.listeners.add(pinchZoom);
        rightEdge = new RightEdgePref(preferences, registry);
        language.listeners.add(rightEdge);
        // An anonymous subclass, since GesturePref is abstract.
        actionGesture = new GesturePref(preferences, "actionGesturePref", registry, R.string.settings_gestures_action) { };
        language.listeners.add(actionGesture);
        // Not stored in a field; it is reachable through the registry and the language listener
        // list.
        ProcessingSettingItem processingSetting = new ProcessingSettingItem(registry);
        language.listeners.add(processingSetting);

        locatorColor = new LocatorColorPreference(preferences,registry);
        language.listeners.add(locatorColor);

        blueLightFilter = new BlueLightFilterPreference(preferences, registry);
        language.listeners.add(blueLightFilter);

        disableExit = new DisableExitPreference(preferences, null);
        language.listeners.add(disableExit);
        ContrastListItem contrastListItem = new ContrastListItem(registry);
        language.listeners.add(contrastListItem);

        speech = new SpeechSetting(preferences, registry);
        language.listeners.add(speech);

        sounds = new SoundsPreference(preferences, registry);
        language.listeners.add(sounds);
        volumeMenuItem = new VolumeMenuItem();
        language.listeners.add(volumeMenuItem);
        uiMode = new UiModeSetting(preferences, null);
        language.listeners.add(uiMode);

        brightnessController = new BrightnessController(registry);
        language.listeners.add(brightnessController);
        ClockFormatPref clockFormatPref = new ClockFormatPref(preferences, registry);
        language.listeners.add(clockFormatPref);
        // Built for its side effects on its static currentColors and its own value; the object
        // itself is not kept.
        new ContrastColorsPref(preferences, registry);

    }

}
