/*
 * Shows an accessible dialog that announces a request for the draw-over-apps permission, then
 * after five seconds opens the system overlay-permission screen for this package. The delayed
 * runnable sets settingsOpened, so the next onResume, which comes when the user returns from
 * settings, finishes the activity. onDestroy shrinks the dialog layout and drops the reference.
 * When checkAndMarkCrashed reports true in onCreate, no dialog is set up, and the null check in
 * onDestroy covers that case.
 */
package com.tallavia.prodigi.common.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import app.ui.events.EmptyRunnableHolder;
import app.speech.verbosity.SpeechManager;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.AccessibleDialog;
import com.tallavia.prodigiupdater.R;

public class DrawOverAppsPermissionActivity extends CommonActivity {
    public AccessibleDialog dialog;
    public boolean settingsOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkAndMarkCrashed()) {
            setContentView(R.layout.accessible_dialog);
            this.dialog = findViewById(R.id.accessible_dialog);
            this.dialog.announceMessage(CommonApplication.resourceHelper.getLocalized(R.string.request_permission_draw_over_message), SpeechManager.getStrategy());
            this.dialog.updateLayout(true, true);
            // Open the overlay permission settings after five seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Launched through the shared CommonActivity.instance, with a package: URI
                    // naming this app's package, so settings open on this app's own entry.
                    CommonActivity.instance.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + DrawOverAppsPermissionActivity.this.getApplicationContext().getPackageName())));
                    DrawOverAppsPermissionActivity.this.settingsOpened = true;
                }
            }, 5000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.dialog != null) {
            this.dialog.updateLayout(false, false);
            this.dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.settingsOpened) {
            finish();
        }
    }

    @Override
    public EmptyRunnableHolder createTransitions() {
        return new EmptyRunnableHolder(0);
    }
}
