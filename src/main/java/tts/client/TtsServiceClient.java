/*
 * Acts as the client side of a bound text-to-speech service: speak and flush forward to the remote
 * VerbosityService when it is connected. Otherwise they wrap the call in a PendingCall, queue it,
 * and rebind if the connection was lost. When the connection arrives, the service's isSpeaking
 * result decides whether the service is usable. If it is, queued calls run in the order they were
 * added; if not, the service reference is dropped and the client is marked disconnected, and the
 * queue is emptied in both cases. A new client starts with disconnected false, so calls made
 * before the first bind() only queue.
 */
package tts.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.preferences.SettingsManager;
import app.tts.ipc.VerbosityService;
import tts.service.Interruptibility;

import java.util.LinkedList;
import java.util.Queue;

public class TtsServiceClient implements TtsClientApi {

    public static final String TAG = TtsServiceClient.class.getName();

    public final ComponentName componentName;

    public final Context context;

    /**
     * Queue for the operations to be executed once the service is connected.
     */
    public final Queue<Runnable> pendingCalls = new LinkedList<>();

    /**
     * Set when the connection is lost or the connected service is judged not ready; speak and
     * flush rebind only while it is true, and bind clears it.
     */
    public boolean disconnected;

    /**
     * Non-null only while a usable connection is held; every call path checks it to choose between
     * calling directly and queuing.
     */
    public VerbosityService service;

    public final TtsCallbacks callbacks;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            if (service != null) {
                Log.w(TAG, "onServiceConnected -> double connection?");
                return;
            }

            try {
                // A null binder is only logged, so service stays null and the queued calls are
                // kept for a later connection.
                if (serviceBinder == null) {
                    Log.e(TAG, "onServiceConnected -> binder is NULL");
                } else {
                    service = VerbosityService.Stub.asInterface(serviceBinder);

                    // isSpeaking serves as the readiness test here; on the service side it reports
                    // whether any voice folder has content.
                    if (service.isSpeaking()) {
                        // We've connected to the service, run all pending operations
                        for (Runnable pendingCall : pendingCalls) {
                            pendingCall.run();
                        }
                    } else {
                        Log.e(TAG, "onServiceConnected -> service's not ready");
                        service = null;
                        disconnected = true;
                    }

                    // The queue is cleared after either branch, so calls made while the service
                    // was not ready are discarded rather than retried.
                    pendingCalls.clear();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            disconnected = true;
        }
    };

    public TtsServiceClient(Context applicationContext, ComponentName serviceName, TtsCallbacks callbacks) {
        this.context = applicationContext.getApplicationContext();
        this.componentName = serviceName;
        this.callbacks = callbacks;
    }

    @Override
    public void flush() {

        if (service == null) {
            // Service not ready yet, queue up command
            Runnable command = new PendingCall() {
                @Override
                public void invoke() throws RemoteException {
                    // Reads the service field at run time, by which point onServiceConnected has
                    // set it.
                    service.stop();
                }
            };

            pendingCalls.add(command);

            if (disconnected) {
                bind();
            }

            return;
        }

        try {
            service.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void speak(String text, boolean clearQueue, Interruptibility interruptibility) {

        if (service == null) {
            // Service not ready yet, queue up command
            Runnable command = new PendingCall() {
                @Override
                public void invoke() throws RemoteException {
                    // The enum travels as its ordinal and VerbosityStub maps it back with
                    // values()[...], so the declaration order of Interruptibility must match on
                    // both ends.
                    service.speak(text, clearQueue, interruptibility.ordinal());
                }
            };

            pendingCalls.add(command);

            if (disconnected) {
                bind();
            }

            return;
        }

        try {
            service.speak(text, clearQueue, interruptibility.ordinal());
        } catch (Exception e) {
            // Turn speech off when the service call fails
            SettingsManager settingsManager = SettingsManager.getInstance();
            // Because Exception is caught, runtime failures of the remote call also persist this
            // setting, and the failed text is not queued for a retry.
            settingsManager.speech.saveValue(settingsManager.speech.indexOfKey("settings_speech_off"));
            e.printStackTrace();
        }
    }

    public void bind() {
        // service might be null
        if (service != null) {
            return;
        }

        // Cleared before binding, so further calls only queue until onServiceConnected or
        // onServiceDisconnected reports back.
        disconnected = false;

        Intent bindIntent = new Intent();
        bindIntent.setComponent(componentName);
        bindIntent.setAction("com.tallavia.iris.tts.service.TtsService.VERBOSITY_CLIENT");
        // A false result from bindService is only logged, and the pending calls stay queued.
        if (!this.context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "bindToService failed");
        }
    }

    public interface TtsCallbacks { }

    /**
     * Service call that is deferred until the service is connected.
     */
    public abstract class PendingCall implements Runnable {
        public PendingCall() { super(); }

        @Override
        public final void run() {
            // Catching here means a remote failure in one queued call is printed while the rest of
            // the queue still runs.
            try {
                invoke();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Calls the service.
         */
        public abstract void invoke() throws RemoteException;
    }

}
