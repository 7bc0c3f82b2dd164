package com.tallavia.prodigi.common.menu.template;

import app.preferences.SettingsManager;
import app.preferences.SpeechSetting;

import com.tallavia.prodigiupdater.StartRun.AppDriver;

import ttsstandin.TtsStandInService;

/**
 * Turns speech on as a settings import from the core app would, with the TTS stand-in bound for the
 * core app's TTS service.
 */
final class SpeechStandIn {

    /**
     * Only static use, so no instances.
     */
    private SpeechStandIn() {
    }

    static TtsStandInService bind() {
        TtsStandInService standIn = AppDriver.bindTts();
        SpeechSetting speech = SettingsManager.getInstance().speech;
        // The stored value is the index of the speech-on entry, not its key.
        speech.saveValue(speech.indexOfKey("settings_speech_on"));
        return standIn;
    }
}
