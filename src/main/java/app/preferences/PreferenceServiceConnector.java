/*
 * Binds to the preference provider service in the package named by a string resource. It imports
 * that service's bundle into SettingsManager and then calls a ChangeListener. Construction starts
 * the bind at once. runWhenConnected imports and calls back at once when a service is held, or
 * stores the callback in pendingCallback for onServiceConnected to run later. The fields service,
 * connecting and serviceUnavailable are shared by these paths. Any failure switches speech to its
 * off entry.
 */
package app.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import c.c.b.a.display.LayoutManager;

import com.tallavia.prodigi.common.preferences.PreferenceProviderService;
import com.tallavia.prodigiupdater.R;

public class PreferenceServiceConnector {

    public static final String TAG = "c.c.b.a.h.n";
    public final Context context;

    /**
     * While this is true and no service is held, runWhenConnected returns false without storing
     * the callback. It starts true and is cleared only in onServiceDisconnected.
     */
    public boolean serviceUnavailable = true;
    public boolean connecting = false;
    public PreferenceService service;

    /**
     * Holds at most one waiting callback; a later call replaces the earlier one.
     */
    public ChangeListener pendingCallback;

    public PreferenceServiceConnector(Context context) {
        this.context = context;
        bindService();
    }

    public final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder service) {
            try {
                // Runs the waiting callback now that a service is held, then clears it so it runs
                // only once.
                PreferenceServiceConnector.this.service = PreferenceService.Stub.fromBinder(service);
                if(pendingCallback!=null) {
                    runWhenConnected(pendingCallback);
                    pendingCallback = null;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while connecting to preference service");
                ex.printStackTrace();

                // A failure here turns speech off, marks the service unavailable, drops it and
                // unbinds.
                SettingsManager.getInstance().speech.select(SettingsManager.getInstance().speech.indexOfKey("settings_speech_off"));
                serviceUnavailable = true;
                PreferenceServiceConnector.this.service = null;
                context.unbindService(this);
            }
            // Cleared in both outcomes so that a later bindService can try again.
            connecting = false;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "Preference service unexpectedly disconnected");
            // Dropping the service makes the next runWhenConnected call bindService again.
            service = null;
            serviceUnavailable = false;
        }

    };

    /**
     * Synchronized and guarded by connecting, so overlapping callers start at most one bind.
     * connecting takes bindService's result, so a failed bind leaves it false.
     */
    public final synchronized void bindService() {
        if (!connecting) {
            Intent i = new Intent("com.tallavia.prodigi.common.preferences.READ_PREFERENCES");
            i.setComponent(new ComponentName(context.getString(R.string.prodigi_package_name),
                    PreferenceProviderService.class.getName()));
            connecting = context.bindService(i, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean runWhenConnected(ChangeListener callback) {
        if (service == null) {
            if (!connecting) {
                bindService();
                // The bind could not be started, so the callback is neither run nor stored.
                if(!connecting) {
                    return false;
                }
            }
            if(serviceUnavailable){
                return false;
            }
            pendingCallback = callback;
            return true;
        } else {

            try {
                Bundle bundle = service.getBundle();

                if (bundle != null) {
                    SettingsManager.getInstance().importBundle(bundle);
                }
            } catch (Exception ex) {
                // If fetching or importing fails, speech is turned off, the callback is not
                // called, and the method returns false.
                SettingsManager.getInstance().speech.select(SettingsManager.getInstance().speech.indexOfKey("settings_speech_off"));
                ex.printStackTrace();
                return false;
            }
            // Drops LayoutManager's cached layout after the import and before the callback runs.
            LayoutManager.getInstance().layout = null;
            callback.onChanged();
        }
        return true;
    }
}
