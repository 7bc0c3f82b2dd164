package com.tallavia.prodigi.common.application;

import android.app.Activity;

import app.preferences.PreferenceServiceConnector;
import app.speech.verbosity.SpeechManager;

import tts.client.TtsClientApi;
import tts.client.TtsServiceClient;
import tts.client.Unbinder;

/**
 * Base class for applications running outside the core application.
 * Starts the TTS service when the screen receiver is registered and releases it when unregistered.
 */
public abstract class ExternalApplication extends CommonApplication {

    /**
     * Assigned in onCreate; the overrides below dereference it and throw NullPointerException if
     * used earlier.
     */
    public PreferenceServiceConnector appSettings;

    @Override
    public void registerScreenReceiver(Activity activity) {
        super.registerScreenReceiver(activity);
        SpeechManager.ensureTtsService();

        // The flag is cleared only when it is set, no preference service is bound, and the
        // activity was not opened with "preferencesExtra".
        if (appSettings.serviceUnavailable && appSettings.service == null
                && !activity.getIntent().hasExtra("preferencesExtra")) {
            appSettings.serviceUnavailable = false;
        }
    }

    @Override
    public void unregisterScreenReceiver() {
        TtsClientApi client = SpeechManager.ttsClient;
        if (client != null) {
            TtsServiceClient serviceClient = (TtsServiceClient) client;
            // A client with no bound service cannot be unbound directly, so the unbind is queued
            // instead.
            if (serviceClient.service == null) {
                // Not connected yet: queue the unbind until the connection is ready
                serviceClient.pendingCalls.add(new Unbinder(serviceClient));
                // If the connection already dropped, no connection will drain the queue, so it is
                // drained now and the unbind does not wait.
                if (serviceClient.disconnected) {
                    for (Runnable pendingCall : serviceClient.pendingCalls) {
                        pendingCall.run();
                    }
                    serviceClient.pendingCalls.clear();
                }
            } else {
                serviceClient.context.unbindService(serviceClient.connection);
            }
            // The static client is dropped in both branches, so the next registerScreenReceiver
            // has to start the TTS service again.
            SpeechManager.ttsClient = null;
            SpeechManager.speechStrategy = null;
        }
        // Runs even when no TTS client existed.
        setSettingsFlag();
    }

    public void setSettingsFlag() {
        appSettings.serviceUnavailable = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appSettings = new PreferenceServiceConnector(getApplicationContext());
    }
}
