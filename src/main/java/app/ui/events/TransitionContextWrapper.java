/*
 * Context wrapper whose startActivity marks the shared current activity instance as returning from
 * an activity and then starts the intent through the wrapped context.
 */
package app.ui.events;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import app.preferences.SettingsManager;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.TransitionActivity;

import java.util.Objects;

public class TransitionContextWrapper extends ContextWrapper {

    public TransitionContextWrapper(Context base) {
        super(base);
    }

    @Override
    public void startActivity(Intent intent) {
        TransitionActivity transitionActivity = CommonActivity.instance;
        if (transitionActivity != null) {
            transitionActivity.returningFromActivity = true;
        }

        // Throws NullPointerException before anything starts if no settings manager exists. A null
        // intent is only logged here and is still passed on.
        Objects.requireNonNull(SettingsManager.getInstance());
        if (intent == null) {
            Log.e(SettingsManager.TAG, "bundleIntoIntent: intent is null!!");
        }

        super.startActivity(intent);
    }
}
