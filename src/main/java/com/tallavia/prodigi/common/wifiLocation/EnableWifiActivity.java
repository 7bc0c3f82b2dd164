/*
 * Checks Wi-Fi for a caller that sets the WIFI_REQUEST extra, using a two-state machine: the ready
 * state finishes at once when Wi-Fi is connected, and otherwise event 1 moves to the setup state.
 * The first entry into setup announces a configure prompt and, five seconds later, beeps, opens
 * the updater's Wi-Fi settings and finishes; any later entry shows a can't-connect info dialog and
 * finishes. Event 2, sent when a result arrives for request code 1, leads back to the ready state
 * so Wi-Fi is checked again. Without the extra the activity finishes right away.
 */
package com.tallavia.prodigi.common.wifiLocation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import c.c.b.a.display.ColorHelper;
import app.ui.events.EmptyRunnableHolder;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.support.SoundPlayer;
import app.support.StateMachine;
import app.wifi.WifiConnector;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.AccessibleDialog;
import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigiupdater.R;

public class EnableWifiActivity extends CommonActivity {
    public static final String TAG = EnableWifiActivity.class.getName();
    /**
     * Set to this activity in onCreate; the delayed runnable in the setup state launches settings
     * through it.
     */
    public Context context;
    public AccessibleDialog dialog;
    public LocalizedString statusMessage;
    public StateMachine stateMachine;
    /**
     * Entering the ready state finishes the activity when Wi-Fi is connected; otherwise it
     * dispatches event 1 to move to the setup state.
     */
    public StateMachine.State wifiReadyState = new StateMachine.State() {
        @Override
        public void onEvent(int eventId) {
        }

        @Override
        public void onExit() {
        }

        @Override
        public void onEnter() {
            if (WifiConnector.isWifiNetworkConnected()) {
                EnableWifiActivity.this.finish();
                return;
            }
            EnableWifiActivity.this.stateMachine.dispatch(1);
        }
    };
    public StateMachine.State wifiSetupState = new StateMachine.State() {
        // Kept on this instance's state object, it switches setup from opening settings on the
        // first entry to showing the failure dialog on every later one.
        public boolean firstAttempt = true;

        @Override
        public void onEvent(int eventId) {
        }

        @Override
        public void onExit() {
        }

        @Override
        public void onEnter() {
            if (this.firstAttempt) {
                this.firstAttempt = false;
                EnableWifiActivity.this.dialog.updateLayout(true, false);
                EnableWifiActivity.this.statusMessage = CommonApplication.resourceHelper.getLocalized(R.string.wifi_please_configure);
                EnableWifiActivity.this.dialog.announceMessage(EnableWifiActivity.this.statusMessage, SpeechManager.getStrategy());
                CommonActivity.postDelayedToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is already exiting when the delay ends, the beep, the
                        // settings launch and the finish are all skipped.
                        if (EnableWifiActivity.this.state != CommonActivity.ActivityState.EXIT) {
                            EnableWifiActivity.this.feedbackPlayer.play(SoundPlayer.SoundEffect.BEEP);
                            Intent intent = new Intent();
                            intent.setAction("com.tallavia.prodigiupdater.WIFI_SETTINGS");
                            intent.putExtra("extra_quick_config", true);
                            EnableWifiActivity.this.context.startActivity(intent);
                            EnableWifiActivity.this.finish();
                        }
                    }
                }, 5000);
                return;
            }
            // Second and later entries show the can't-connect info dialog and finish this
            // activity.
            Intent intent = new Intent(EnableWifiActivity.this, InfoDialogActivity.class);
            intent.putExtra("MessageString", R.string.wifi_cant_connect);
            EnableWifiActivity.this.startActivity(intent);
            EnableWifiActivity.this.finish();
        }
    };

    @Override
    public void refreshColors() {
        this.dialog.applyTheme(ColorHelper.currentColorScheme());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Clears the dialog text before dispatching 2, which by the transition added in
                // onCreate leads from setup back to ready and runs the Wi-Fi check again.
                this.dialog.setMessage(LocalizedString.EMPTY);
                this.stateMachine.dispatch(2);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkAndMarkCrashed()) {
            this.context = this;
            setContentView(R.layout.accessible_dialog);
            this.dialog = findViewById(R.id.accessible_dialog);
            this.stateMachine = new StateMachine();
            Intent intent = getIntent();
            if (intent.hasExtra("WIFI_REQUEST")) {
                // Event 1 leads from ready to setup and event 2 from setup back to ready; no other
                // transitions are added.
                this.stateMachine.addTransition(1, this.wifiReadyState, this.wifiSetupState);
                this.stateMachine.addTransition(2, this.wifiSetupState, this.wifiReadyState);
                // Start the state machine in the ready state
                if (this.stateMachine.current != null) {
                    throw new IllegalArgumentException("State machine already started!");
                }
                // current is set directly and onEnter is called by hand, so the machine starts
                // without an event being dispatched; the check above rejects a second start.
                this.stateMachine.current = this.wifiReadyState;
                // Enters the ready state right away, so the Wi-Fi check runs as soon as the
                // activity is created.
                this.wifiReadyState.onEnter();
                return;
            }
            // Without the WIFI_REQUEST extra, no state machine is started.
            finish();
        }
    }

    @Override
    public EmptyRunnableHolder createTransitions() {
        EmptyRunnableHolder holder = new EmptyRunnableHolder(0);
        // Slot 1 speaks the stored status display text again, interruptibly, and stays silent
        // until setup has set a status.
        holder.runnables.put(1, new Runnable() {
            @Override
            public void run() {
                if (EnableWifiActivity.this.statusMessage != null) {
                    SpeechManager.getStrategy().speak(EnableWifiActivity.this.statusMessage.display, false, Interruptibility.INTERRUPTIBLE);
                }
            }
        });
        return holder;
    }
}
