/*
 * Checks what the updater application sets up when it starts and what its first screen sets up.
 * Creating the application binds the settings service connection. Creating a screen sets
 * CommonActivity.instance, registers the application's screen receiver and binds the
 * text-to-speech client.
 */
package com.tallavia.prodigiupdater;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import app.preferences.SettingsManager;
import app.speech.verbosity.SpeechManager;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import tts.client.TtsServiceClient;

@RunWith(RobolectricTestRunner.class)
public class UpdaterApplicationTest {

    @Test
    public void startBindsSettingsAndTheFirstScreenBindsTtsAndScreenReceiver() throws Exception {
        // Both statics are cleared first so that values left by earlier tests cannot satisfy the
        // assertions below.
        SettingsManager.instance = null;
        SpeechManager.ttsClient = null;
        UpdaterApplication app = (UpdaterApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates the application before the test body runs, so its settings
        // connection is already bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(app.appSettings.connection));

        // The core app is installed: its launcher can be found.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(app.getString(R.string.prodigi_package_name), "Launcher");
        // A launcher activity with MAIN and LAUNCHER is registered under the core package name, so
        // that a lookup of the core app's launcher resolves.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        InfoDialogActivity screen = Robolectric.buildActivity(InfoDialogActivity.class,
                new Intent(app, InfoDialogActivity.class).putExtra("MessageString", "Hi")).setup().get();

        assertSame(screen, CommonActivity.instance);
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The receiver is matched by identity among all the registered ones.
            registered |= wrapper.getBroadcastReceiver() == app.screenReceiver;
        }
        assertTrue(registered);
        TtsServiceClient tts = (TtsServiceClient) SpeechManager.ttsClient;
        // ttsClient is set while the screen is created, so it is cast here to reach its
        // connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(tts.connection));
    }
}
