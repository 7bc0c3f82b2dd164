/*
 * Tests importing the core app's settings over a binder. importFrom binds AppDriver's
 * core-settings component to the given binder, then asks the application's appSettings connector
 * to run a callback once it is connected. A working binder serving another SettingsManager's
 * values replaces the local font size and speech choice. A binder whose every transaction throws
 * leaves the callback unrun and switches speech off.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.tallavia.prodigi.common.application.ExternalApplication;
import com.tallavia.prodigiupdater.StartRun.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsImportTest {
    private Application app;
    private SettingsManager local;
    /**
     * A one-element array so the lambda in importFrom can set it.
     */
    private final boolean[] changed = {false};

    @Before
    public void resetSingleton() {
        // Clearing the singleton makes each test start from the defaults asserted below: font size
        // 3 and speech off.
        SettingsManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        local = SettingsManager.getInstance();
    }

    /** Binds the core app's component to the given binder and asks the connector for its settings. */
    private boolean importFrom(IBinder coreAppBinder) {
        AppDriver.bindCoreSettings(coreAppBinder);
        // Idles after binding and again after the request, so the connection and the callback have
        // run before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean accepted = ((ExternalApplication) app).appSettings.runWhenConnected(() -> changed[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        return accepted;
    }

    @Test
    public void bundleFromCoreAppServiceChangesReportedSettings() {
        assertEquals(3, local.fontSize.getValue().intValue());
        assertEquals("settings_speech_off", local.speech.getValue().key);

        // The core app's own settings, served by its PreferenceProviderService in its own process.
        final SettingsManager core = new SettingsManager(app.getSharedPreferences("core", Context.MODE_PRIVATE));
        core.fontSize.saveValue(6);
        // Speech is saved as an index, so the key is first turned into its index.
        core.speech.saveValue(core.speech.indexOfKey("settings_speech_on"));
        boolean accepted = importFrom(AppDriver.served(core));

        assertTrue(accepted);
        assertTrue(changed[0]);
        assertEquals(6, SettingsManager.getInstance().fontSize.getValue().intValue());
        assertEquals("settings_speech_on", SettingsManager.getInstance().speech.getValue().key);
    }

    @Test
    public void failedImportTurnsSpeechOff() {
        local.speech.saveValue(local.speech.indexOfKey("settings_speech_on"));
        importFrom(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Every call on this binder fails, as it would if the serving process had died.
                throw new RemoteException("core app died");
            }
        });

        assertFalse(changed[0]);
        assertEquals("settings_speech_off", local.speech.getValue().key);
    }
}
