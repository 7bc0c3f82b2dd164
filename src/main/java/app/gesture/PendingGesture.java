package app.gesture;

import android.os.Handler;
import android.view.GestureDetector;

/**
 * This base gesture listener helps track pending gestures.
 */
public class PendingGesture extends GestureDetector.SimpleOnGestureListener {
    /**
     * Shared with the owning gesture handler, so cancelling clears its queue too.
     */
    public final Handler handler;
    public final ActionListener callbacks;
    public float startX;
    public float startY;

    public PendingGesture(ActionListener callbacks, Handler handler) {
        this.callbacks = callbacks;
        this.handler = handler;
    }

    /**
     * Cancel any pending gestures.
     */
    public final void cancelPending() {
        // A null token removes every callback and message on the handler.
        handler.removeCallbacksAndMessages(null);
    }
}
