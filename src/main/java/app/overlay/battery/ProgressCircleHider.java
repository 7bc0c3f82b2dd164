/*
 * Hides a progress circle and cancels its visibility timer, undoing what ProgressCircleShower does
 * when it shows the circle and schedules that timer.
 */
package app.overlay.battery;

import android.view.View;

import com.tallavia.prodigi.common.view.ProgressCircle;

public class ProgressCircleHider implements Runnable {

    public final ProgressCircle circle;

    public ProgressCircleHider(ProgressCircle circle) {
        this.circle = circle;
    }

    @Override
    public void run() {
        this.circle.setVisibility(View.GONE);
        this.circle.visibilityTimer.cancel();
    }
}
