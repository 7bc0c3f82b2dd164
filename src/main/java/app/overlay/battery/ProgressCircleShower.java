package app.overlay.battery;

import android.view.View;

import app.preferences.SettingsManager;

import com.tallavia.prodigi.common.view.ProgressCircle;

/**
 * Shows the progress circle and, once settings exist, starts its visibility timer.
 */
public class ProgressCircleShower implements Runnable {
    
    public final ProgressCircle circle;

    public ProgressCircleShower(ProgressCircle circle) {
        this.circle = circle;
    }

    @Override
    public void run() {
        if (SettingsManager.isInitialized())  // The timer is only scheduled once the settings are initialized; ProgressCircleHider cancels it.
            this.circle.visibilityTimer.schedule(2000, 1500);
        this.circle.setVisibility(View.VISIBLE);
    }
}
