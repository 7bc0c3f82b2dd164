/*
 * Hides the shared toast. It cancels and clears the toast's hide timer, then, if the toast is
 * showing, removes its container while ignoring IllegalStateException, and clears the showing
 * flag.
 */
package app.toast;

import java.util.Timer;
import java.util.TimerTask;

public class HideToastTask extends TimerTask {
    public final ToastView toast;

    public HideToastTask(ToastView toast) {
        this.toast = toast;
    }

    @Override
    public void run() {
        Timer hideTimer = toast.hideTimer;
        if (hideTimer != null) {
            hideTimer.cancel();
            toast.hideTimer = null;
        }
        if (toast.showing) {
            try {
                toast.windowManager.removeView(toast.container);
            } catch(IllegalStateException ignored) {}
            toast.showing = false;
        }
    }
}
