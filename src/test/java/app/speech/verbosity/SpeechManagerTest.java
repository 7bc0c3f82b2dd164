/*
 * Checks how SpeechManager picks and drives a speech strategy from the speech setting, with
 * AppDriver.bindTts supplying the service whose spokenTexts list records what was said. Before
 * each test the settings singleton and the cached strategies are cleared, so no state carries
 * over. Text spoken before the service connects is queued and delivered on connect. If the service
 * reports no voice loaded, the queue is dropped, and a later speak binds again.
 */
package app.speech.verbosity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import app.preferences.SettingsManager;
import app.preferences.SpeechSetting;
import app.toast.ToastDuration;
import app.toast.ToastManager;
import app.toast.ToastPosition;
import com.tallavia.prodigiupdater.StartRun.AppDriver;
import tts.service.Interruptibility;
import ttsstandin.TtsStandInService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest {
    private Application app;
    private TtsStandInService standIn;

    @Before
    public void bindStandInForCoreApp() {
        SettingsManager.instance = null;
        // The strategies are static fields, so they are nulled to keep one test's strategy out of
        // the next.
        SpeechManager.silentStrategy = null;
        SpeechManager.accessibilityStrategy = null;
        app = RuntimeEnvironment.getApplication();
        standIn = AppDriver.bindTts();
    }

    private void selectSpeech(String key) {
        SpeechSetting speech = SettingsManager.getInstance().speech;
        // The setting stores an index, so the key is looked up first.
        speech.saveValue(speech.indexOfKey(key));
    }

    @Test
    public void textReachesTtsServiceOnceConnected() {
        selectSpeech("settings_speech_on");
        SpeechManager.getStrategy().speak("before connection", true, Interruptibility.INTERRUPTIBLE);
        // Nothing reaches the service before the looper runs and the connection completes, so the
        // text waits in a queue.
        assertEquals(Collections.emptyList(), standIn.spokenTexts);

        shadowOf(Looper.getMainLooper()).idle();
        SpeechManager.getStrategy().speak("after connection", false, Interruptibility.INTERRUPTIBLE);

        assertEquals(Arrays.asList("before connection", "after connection"), standIn.spokenTexts);
    }

    @Test
    public void queuedCallsAreDroppedWhenServiceHasNoVoiceAndALaterCallBindsAgain() {
        selectSpeech("settings_speech_on");
        SpeechManager.getStrategy().speak("lost", true, Interruptibility.INTERRUPTIBLE);
        // Cleared before the looper runs, so the service has no voice when the queued text is
        // delivered.
        standIn.voiceLoaded = false;

        shadowOf(Looper.getMainLooper()).idle();

        // The queued text was dropped rather than kept for later.
        assertEquals(Collections.emptyList(), standIn.spokenTexts);

        standIn.voiceLoaded = true;
        SpeechManager.getStrategy().speak("heard", true, Interruptibility.INTERRUPTIBLE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("heard"), standIn.spokenTexts);
    }

    @Test
    public void toastShowsTheDisplayTextAndSpeaksTheSpeechText() {
        selectSpeech("settings_speech_on");
        shadowOf(Looper.getMainLooper()).idle();

        // LocalizedString takes the spoken text first and the displayed text second, as the
        // assertions below show.
        new ToastManager().showInterruptible(new LocalizedString("spoken", "shown"), ToastDuration.SHORT, ToastPosition.CENTERED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("shown", ToastManager.toastView.textView.getText().toString());
        assertEquals(Collections.singletonList("spoken"), standIn.spokenTexts);
    }

    @Test
    public void speechSettingPicksStrategy() {
        selectSpeech("settings_speech_on");
        assertTrue(SpeechManager.getStrategy() instanceof TtsVerbosityStrategy);
        selectSpeech("settings_speech_off");
        assertTrue(SpeechManager.getStrategy() instanceof SoundOnlyStrategy);

        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration overrides the setting: the accessibility strategy is chosen and the
        // setting is rewritten to documentsOnly.
        shadowOf(am).setTouchExplorationEnabled(true);
        assertTrue(SpeechManager.getStrategy() instanceof AccessibilityEventStrategy);
        assertEquals("settings_speech_documentsOnly", SettingsManager.getInstance().speech.getValue().key);
    }
}
