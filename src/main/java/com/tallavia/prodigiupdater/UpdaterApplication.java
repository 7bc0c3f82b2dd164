/*
 * Application setup for the updater. It supplies default preferences, keeps the
 * service-unavailable flag false both at creation and when the base class sets flags, and chooses
 * how screen on/off events are received. When the package named by the prodigi_package_name
 * resource has a launch intent, speech is reset to its default and the base registration runs.
 * Otherwise speech is forced to the off entry and screen broadcasts go straight to screenReceiver.
 */
package com.tallavia.prodigiupdater;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import app.preferences.PrefsHolder;
import app.preferences.SettingsManager;
import app.preferences.SpeechSetting;

import com.tallavia.prodigi.common.application.ExternalApplication;

public class UpdaterApplication extends ExternalApplication {
    @Override
    public PrefsHolder createComponent()
    {
        return new PrefsHolder.Default();
    }

    @Override
    public void setSettingsFlag() {
        appSettings.serviceUnavailable = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appSettings.serviceUnavailable = false;
    }

    @Override
    public void registerScreenReceiver(Activity activity) {
        if(getPackageManager().getLaunchIntentForPackage(getString(R.string.prodigi_package_name)) != null) {
            SpeechSetting speechSetting = SettingsManager.getInstance().speech;
            speechSetting.updateIndex();
            speechSetting.select(speechSetting.defaultIndex);
            speechSetting.getValue().key.equals("settings_speech_off");

            super.registerScreenReceiver(activity);
        } else {
            SpeechSetting speechSetting = SettingsManager.getInstance().speech;
            // indexOfKey finds the off entry, so speech stays silent when the companion package
            // cannot be launched.
            speechSetting.select(speechSetting.indexOfKey("settings_speech_off"));
            final IntentFilter theFilter = new IntentFilter();

            theFilter.addAction(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.registerReceiver(this.screenReceiver, theFilter);
        }
    }
}
