/*
 * Picks the VerbosityStrategy to use and keeps one lazily created instance of each strategy in
 * static fields. With touch exploration enabled, the accessibility-event strategy is returned
 * regardless of settings. Otherwise the key of the speech setting chooses between the TTS strategy
 * and the sound-only one. The TTS client is created and bound once, on the first request for the
 * speech-on strategy, and is then shared by that strategy.
 */
package app.speech.verbosity;

import android.content.ComponentName;
import android.util.Log;

import app.preferences.SettingsManager;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import tts.client.TtsClientApi;
import tts.client.TtsServiceClient;

public class SpeechManager {

    public static final String TAG = "c.c.b.a.m.c";

    public static TtsVerbosityStrategy speechStrategy;
    public static SoundOnlyStrategy silentStrategy;
    public static AccessibilityEventStrategy accessibilityStrategy;
    public static TtsClientApi ttsClient;

    public static void ensureTtsService() {
        if (ttsClient == null) {
            // instantiate and bind to the tts service
            String serviceApplicationId = CommonApplication.resourceHelper.getString(R.string.prodigi_package_name);
            // The service is addressed by an explicit component: the package comes from the
            // prodigi_package_name resource and the class name is fixed.
            ComponentName serviceLocation = new ComponentName(serviceApplicationId, "com.tallavia.iris.tts.ProdigiTtsService");
            ttsClient = new TtsServiceClient(CommonApplication.context, serviceLocation, new DefaultTtsCallbacks());
            ((TtsServiceClient) ttsClient).bind();
        }
    }

    public static VerbosityStrategy getStrategy() {
        // Touch exploration is checked on every call, so turning a screen reader on or off
        // switches strategies without any reset.
        if (CommonApplication.isTouchExplorationEnabled()) {
            if (accessibilityStrategy == null) {
                accessibilityStrategy = new AccessibilityEventStrategy();
            }
            return accessibilityStrategy;
        } else {
            String state = SettingsManager.getInstance().speech.getValue().key;
            return getStrategyFor(state);
        }
    }

    /**
     * Maps a speech setting key to a strategy. "settings_speech_on" binds the TTS service on its
     * first use and wraps the client. The off and documentsOnly keys share the sound-only
     * instance. Any other key is logged and falls back to that same sound-only instance.
     */
    public static VerbosityStrategy getStrategyFor(String speechFlag) {
        switch (speechFlag) {
            case "settings_speech_on":
                if (speechStrategy == null) {
                    ensureTtsService();
                    speechStrategy = new TtsVerbosityStrategy(ttsClient);
                }
                return speechStrategy;
            case "settings_speech_off":
            case "settings_speech_documentsOnly":
                if (silentStrategy == null) {
                    silentStrategy = new SoundOnlyStrategy();
                }
                return silentStrategy;
            default:
                Log.e(TAG, "getMenuVerbosityStrategy -> No verbosity strategy corresponding to " +
                        "the given state \"" + speechFlag + "\"");
                if (silentStrategy == null) {
                    silentStrategy = new SoundOnlyStrategy();
                }
                return silentStrategy;
        }
    }


}
