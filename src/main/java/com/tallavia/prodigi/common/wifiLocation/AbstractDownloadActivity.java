/*
 * Base for activities that need Wi-Fi: it shows an accessible dialog, asks WifiConnector to
 * connect, and passes the connector's scan and refresh callbacks on to the subclass's
 * onScanFinished and onRefresh through the dialog view. The first call to requestWifiSetup opens
 * the updater's Wi-Fi settings after five seconds and waits for a result; a later call shows an
 * info dialog and finishes. onActivityResult closes the activity on cancel and otherwise calls
 * connectToWifi again. The last status is stored so the transition runnable can speak it again,
 * and DownloadState holds progress plus a repeating task that clearDownloadState cancels.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import c.c.b.a.display.ColorHelper;
import app.ui.events.EmptyRunnableHolder;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.speech.verbosity.VerbosityStrategy;
import app.support.RepeatingTask;
import app.support.SoundPlayer;
import app.wifi.WifiConnector;
import app.wifi.WifiListCallbacks;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.AccessibleDialog;
import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigiupdater.R;

import java.text.DecimalFormat;

public abstract class AbstractDownloadActivity extends CommonActivity implements WifiListCallbacks {
    /**
     * Prints whole numbers, with negative values in parentheses, so -5 prints as (5).
     */
    public static final DecimalFormat NEGATIVE_PARENS_FORMAT = new DecimalFormat("#0;(#0)");
    /**
     * The int constant is narrowed to a short, keeping only its low 16 bits; onActivityResult
     * compares the returned code with this same value.
     */
    public static final short REQUEST_CODE = (short) 577517805;
    public WifiListCallbacks listener;
    public AccessibleDialog dialog;
    public LocalizedString statusMessage;
    public VerbosityStrategy speechStrategy;
    /**
     * True until the first requestWifiSetup call; after that, the method shows the can't-connect
     * dialog instead of opening settings again.
     */
    public boolean connecting = true;
    public DownloadState downloadState;
    public final String className = getClass().getName();
    public WifiConnector wifiConnector = WifiConnector.getInstance();

    /**
     * clearDownloadState calls cancel on task, so task must be set before an instance is stored in
     * downloadState.
     */
    public class DownloadState {
        public float progress = 0.0f;
        public RepeatingTask task;
        public final AbstractDownloadActivity activity = AbstractDownloadActivity.this;

        public DownloadState() {
        }
    }

    @Override
    public abstract void onRefresh();

    @Override
    public abstract void onScanFinished();

    @Override
    public void refreshColors() {
        this.dialog.applyTheme(ColorHelper.currentColorScheme());
    }

    public void requestWifiSetup() {
        if (this.connecting) {
            this.connecting = false;
            this.dialog.updateLayout(true, false);
            showStatusResource(R.string.wifi_please_configure);
            // Runs five seconds after the prompt is announced; the settings result comes back to
            // onActivityResult under REQUEST_CODE.
            CommonActivity.postDelayedToUiThread(new Runnable() {
                @Override
                public void run() {
                    AbstractDownloadActivity.this.feedbackPlayer.play(SoundPlayer.SoundEffect.BEEP);
                    Intent intent = new Intent();
                    intent.setAction("com.tallavia.prodigiupdater.WIFI_SETTINGS");
                    intent.putExtra("extra_quick_config", true);
                    AbstractDownloadActivity.this.startActivityForResult(intent, AbstractDownloadActivity.REQUEST_CODE);
                }
            }, 5000);
            return;
        }
        showMessageDialog(R.string.wifi_cant_connect);
    }

    public void connectToWifi() {
        boolean result;
        // Each call makes a new wrapper and installs it on the connector; each callback is posted
        // through the dialog view, so the subclass methods run on its UI thread rather than on the
        // connector's calling thread.
        this.listener = new WifiListCallbacks() {
            @Override
            public void onScanFinished() {
                AbstractDownloadActivity.this.dialog.post(new Runnable() {
                    @Override
                    public void run() {
                        AbstractDownloadActivity.this.onScanFinished();
                    }
                });
            }

            @Override
            public void onRefresh() {
                AbstractDownloadActivity.this.dialog.post(new Runnable() {
                    @Override
                    public void run() {
                        AbstractDownloadActivity.this.onRefresh();
                    }
                });
            }
        };
        WifiConnector connector = this.wifiConnector;
        connector.listener = this.listener;
        if (connector.isConnectedToCamera()) {
            // Leave the camera network and go back to the previously used one
            Log.i("WifiS", "connectToWifi Connecting To Previous WIFI");
            Log.i(WifiConnector.TAG, "disconnectFromCamera");
            connector.cameraConnected = false;
            if (connector.isConnectedToCamera()) {
                connector.disconnectCamera();
            }
            WifiConfiguration previous = connector.previousConfig;
            // A missing previous config, or one with network id -1, counts as no previous network,
            // so result stays false and startConnection is used below.
            if (previous != null && previous.networkId != -1) {
                Log.i(WifiConnector.TAG, new StringBuilder("Connecting To Previous WIFI: ").append(connector.previousConfig.SSID).toString());
                connector.connectToNetworkId(connector.previousConfig.networkId, false);
                result = true;
            } else {
                result = false;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            // The connector's receiver is registered for connectivity and supplicant-state
            // broadcasts on the application context, whichever way the camera branch goes on.
            CommonApplication.context.registerReceiver(connector.wifiReceiver, filter);
            // Without a usable previous network, a fresh connection attempt decides result; when
            // the previous network is being rejoined, cameraConnected is cleared again.
            if (!result) {
                result = connector.startConnection();
            } else {
                connector.cameraConnected = false;
            }
        } else {
            result = connector.startConnection();
        }
        // The enabling status is shown only when an attempt was started; otherwise the dialog text
        // is left as it was.
        if (result) {
            showStatusResource(R.string.wifi_enabling);
        }
    }

    @Override
    public int getPosition() {
        return 0;
    }

    /**
     * Passes the resource id, not the text, as MessageString, and finishes this activity so the
     * info dialog takes its place.
     */
    public void showMessageDialog(int id) {
        Intent intent = new Intent(this, InfoDialogActivity.class);
        intent.putExtra("MessageString", id);
        startActivity(intent);
        finish();
    }

    public void showStatusResource(int id) {
        showStatusMessage(CommonApplication.resourceHelper.getLocalized(id));
    }

    /**
     * Announces only when the spoken text differs from what the dialog's message view shows, so
     * repeating the same status stays silent; statusMessage is updated either way.
     */
    public void showStatusMessage(LocalizedString message) {
        this.statusMessage = message;
        if (!this.statusMessage.speech.equals(this.dialog.messageView.getText().toString())) {
            this.dialog.announceMessage(this.statusMessage, this.speechStrategy);
        }
    }

    /**
     * Does nothing when no download state is stored.
     */
    public void clearDownloadState() {
        if (this.downloadState != null) {
            this.downloadState.task.cancel();
            this.downloadState = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive while finishing are ignored, as are results for any other request
        // code.
        if (!isFinishing()) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // RESULT_CANCELED: leaving Wi-Fi settings without a result closes this
            // activity; any other result retries the connection.
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                // Clearing the dialog text first means showStatusMessage will see a change and
                // announce the next status, even if it repeats the previous one.
                this.dialog.setMessage(LocalizedString.EMPTY);
                connectToWifi();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, dialog and speech strategy are set up only when no crash is flagged and the
        // activity is not exiting; the other methods use dialog without a null check.
        if (!checkAndMarkCrashed() && this.state != ActivityState.EXIT) {
            setContentView(R.layout.accessible_dialog);
            this.dialog = findViewById(R.id.accessible_dialog);
            this.speechStrategy = SpeechManager.getStrategy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!checkAndMarkCrashed()) {
            // Clears the connector's listener only if it is still the one this activity installed,
            // so a listener set later by another instance is left in place.
            if (this.wifiConnector.listener == this.listener) {
                this.wifiConnector.listener = null;
            }
        }
    }

    @Override
    public EmptyRunnableHolder createTransitions() {
        EmptyRunnableHolder holder = new EmptyRunnableHolder(0);
        // Slot 1 speaks the last status display text again, interruptibly, when that transition
        // runs; nothing is spoken if no status has been shown yet.
        holder.runnables.put(1, new Runnable() {
            @Override
            public void run() {
                if (AbstractDownloadActivity.this.statusMessage != null) {
                    SpeechManager.getStrategy().speak(AbstractDownloadActivity.this.statusMessage.display, false, Interruptibility.INTERRUPTIBLE);
                }
            }
        });
        return holder;
    }
}
