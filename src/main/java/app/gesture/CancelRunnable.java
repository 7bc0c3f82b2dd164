/*
 * Clears every pending callback on the gesture's handler, after first throwing an exception unless
 * the listener is a non-null CommonActivity.
 */
package app.gesture;

import com.tallavia.prodigi.common.application.CommonActivity;

import java.util.Objects;

public class CancelRunnable implements Runnable {
    public final PendingGesture gesture;

    public CancelRunnable(PendingGesture gesture) {
        this.gesture = gesture;
    }

    @Override
    public void run() {
        Objects.requireNonNull((CommonActivity) gesture.callbacks);
        gesture.cancelPending();
    }
}
