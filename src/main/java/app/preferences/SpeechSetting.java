/*
 * A three-way speech preference (speech on, documents only, off) stored under "speechPrefString".
 * Its activate and toggle handlers announce the new value, and its saveValue speaks a navigation
 * hint after speech on is chosen. While touch exploration is enabled, getValue forces documents
 * only and isEnabled locks the setting, so every caller, isSpeechOn included, sees that value
 * whatever is stored.
 */
package app.preferences;

import android.content.SharedPreferences;
import android.os.Handler;

import app.settings.prefs.ListEntry;
import app.settings.prefs.ListPreference;
import app.speech.verbosity.ProdigiResources;
import app.speech.verbosity.SpeechManager;
import app.support.SoundPlayer;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.ArrayList;

public class SpeechSetting extends ListPreference {

    public SpeechSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "speechPrefString", registry, R.string.settings_speech);
    }

    @Override
    public boolean activate(boolean withState) {
        boolean result = super.activate(withState);
        // Any result other than speech on is still announced by borrowing the speech-on strategy.
        // SoundPlayer is muted only around that call and unmuted right after, so the change is
        // heard even when the new value limits speech.
        if (!getValue().key.equals("settings_speech_on")) {
            SoundPlayer.getInstance().muted = true;
            SpeechManager.getStrategyFor("settings_speech_on").announceValueChange(SpeechSetting.this);
            SoundPlayer.getInstance().muted = false;
        }
        return result;
    }

    /**
     * Fill the list with values from the resources.
     *
     * @param list the list to fill.
     */
    @Override
    public void populate(ArrayList<ListEntry> list) {
        ProdigiResources res = CommonApplication.resourceHelper;
        ListEntry speechOnEntry = new ListEntry(res.getLocalized(R.string.settings_speech_on), "settings_speech_on");
        ListEntry speechDocumentsEntry = new ListEntry(res.getLocalized(R.string.settings_speech_documentsOnly), "settings_speech_documentsOnly");
        ListEntry speechOffEntry = new ListEntry(res.getLocalized(R.string.settings_speech_off), "settings_speech_off");

        // Order matters: saveValue treats position 0 as speech on, so these three adds fix the
        // indices at 0 on, 1 documents only and 2 off.
        list.add(speechOnEntry);
        list.add(speechDocumentsEntry);
        list.add(speechOffEntry);

        setDefaultValue(speechOffEntry);
    }

    @Override
    public ListEntry getValue() {
        if (CommonApplication.isTouchExplorationEnabled()) {
            return items.get(indexOfKey("settings_speech_documentsOnly"));
        } else {
            return super.getValue();
        }
    }

    @Override
    public boolean isEnabled() {
        return !CommonApplication.isTouchExplorationEnabled();
    }

    @Override
    public boolean isAlwaysSpoken() {
        return true;
    }

    @Override
    public void saveValue(int position) {
        super.saveValue(position);
        // After position 0 (speech on) is saved, a Handler on the calling thread's Looper waits
        // 1000 ms and then speaks the localized navigation hint as interruptible speech.
        if (position == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String text = CommonApplication.resourceHelper.getLocalized(R.string.dir_toggle_navigation).speech;
                    SpeechManager.getStrategy()
                            .speak(text, true, Interruptibility.INTERRUPTIBLE);
                }
            }, 1000);
        }
    }

    @Override
    public boolean toggle(boolean isSelected) {
        // Runs the superclass activate with isSelected, then makes the same announcement as
        // activate.
        boolean result = super.activate(isSelected);
        if (!getValue().key.equals("settings_speech_on")) {
            SoundPlayer.getInstance().muted = true;
            SpeechManager.getStrategyFor("settings_speech_on").announceValueChange(SpeechSetting.this);
            SoundPlayer.getInstance().muted = false;
        }
        return result;
    }

    public boolean isSpeechOn() {
        return getValue().key.equals("settings_speech_on");
    }
}
