package com.tallavia.prodigi.common.menu.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.preferences.SettingsManager;
import app.preferences.SpeechSetting;
import app.speech.verbosity.SpeechManager;

import com.tallavia.prodigiupdater.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ttsstandin.TtsStandInService;

/**
 * Turns speech on as a settings import from the core app would, with the TTS stand-in bound for the
 * core app's TTS service.
 */
final class SpeechStandIn {

    private SpeechStandIn() {
    }

    static TtsStandInService bind() {
        SpeechManager.ttsClient = null;
        SpeechManager.speechStrategy = null;
        Application app = RuntimeEnvironment.getApplication();
        TtsStandInService standIn = Robolectric.setupService(TtsStandInService.class);
        ComponentName core = new ComponentName(app.getString(R.string.prodigi_package_name),
                "com.tallavia.iris.tts.ProdigiTtsService");
        Intent bind = new Intent("com.tallavia.iris.tts.service.TtsService.VERBOSITY_CLIENT").setComponent(core);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, core, standIn.onBind(bind));
        SpeechSetting speech = SettingsManager.getInstance().speech;
        speech.saveValue(speech.indexOfKey("settings_speech_on"));
        return standIn;
    }
}
