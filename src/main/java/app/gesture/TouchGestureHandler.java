/*
 * Turns GestureDetector events into calls on a view's GestureCallbacks: large vertical flings
 * become swipes when enabled, and confirmed single taps reach onSingleTap unless suppressed. The
 * constructor builds its own detector with this object as the listener. The Handler it owns is
 * passed to a PendingGesture, so reset, suppressTaps and cancelPending all clear the same queue.
 * Touch state, touch points and the down position are public fields. touchPoints is read here only
 * for its first two entries and is emptied by reset. lastDoubleTapTime is static, so every
 * instance shares it.
 */
package app.gesture;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;

import java.util.ArrayList;
import java.util.Objects;

/**
 * This gesture handler encapsulates gesture handling capability in a view based on the gesture
 * callbacks that the view provides.
 */
public class TouchGestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final String TAG = this.getClass().getName();

    /**
     * Read once at class load from the application context; two touch points count as one spot
     * when both axes differ by less than twice this value.
     */
    public static final int TOUCH_SLOP = ViewConfiguration.get(CommonApplication.context).getScaledTouchSlop();
    public float downX;
    public float downY;

    public static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    public enum TouchState {
        IDLE, TWO_FINGER_DOWN_ONCE, TWO_FINGER_IN_PROGRESS, TWO_FINGER_DOWN_TWICE
    }

    public TouchState state = TouchState.IDLE;
    public final GestureDetector detector;
    public final GestureCallbacks callbacks;
    public long lastEventTime = 0;

    public ArrayList<Point> touchPoints = new ArrayList<>();
    /**
     * Created on the constructing thread's looper and shared with pendingGesture, so clearing
     * either one empties the same queue.
     */
    public Handler handler = new Handler();
    public boolean swipeUpEnabled = false;
    public boolean swipeDownEnabled = false;
    public boolean tapEnabled = true;
    public boolean tapSuppressed = false;
    /**
     * Static, so the 500 ms double-tap window spans every handler instance; -1 means no double tap
     * has been seen yet.
     */
    public static long lastDoubleTapTime = -1;
    public final PendingGesture pendingGesture;

    public TouchGestureHandler(GestureCallbacks callbacks, Activity activity) {
        this.callbacks = callbacks;
        this.pendingGesture = new PendingGesture(callbacks, handler);
        detector = new GestureDetector(activity, this);
    }

    public void handleTouch(MotionEvent event) {
        throw null;
    }

    /**
     * Forgets the gesture in progress.
     */
    public void reset() {
        // Cancelling the pending gesture removes every callback and message on the shared handler,
        // including delayed gesture runnables.
        state = TouchState.IDLE;
        touchPoints.clear();
        pendingGesture.cancelPending();
    }

    /**
     * Ignores taps for 500 ms; also drops every other pending callback on the handler. The end of
     * the 500 ms is posted apart from that handler, which every touch clears.
     */
    public void suppressTaps() {
        tapSuppressed = true;
        handler.removeCallbacksAndMessages(null);
        CommonActivity.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tapSuppressed = false;
            }
        }, 500L);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        long eventTime = e.getEventTime();
        // On the first double tap, seeding the time 500 ms back makes the difference exactly 500,
        // so it is not a repeat: an event at 1000 stores 500, and 1000 - 500 = 500, which is not <
        // 500.
        if (lastDoubleTapTime == -1)
            lastDoubleTapTime = eventTime - 500L;
        // A double tap within 500 ms of the previous one, or while taps are suppressed, only moves
        // the timestamp forward.
        if ((eventTime - lastDoubleTapTime) < 500L ||
                tapSuppressed) {
            lastDoubleTapTime = eventTime;
            return true;
        }
        Objects.requireNonNull((CommonActivity) callbacks);
        lastDoubleTapTime = eventTime;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null)
            return false;
        float dY = e2.getY() - e1.getY();

        // Only vertical travel of more than 160 pixels counts. For example, dY = -200 with swipe
        // up enabled calls onSwipeUp(true). A shorter fling, or one whose direction is disabled,
        // falls through to the default handling.
        if (Math.abs(dY) > 160) {
            if (swipeUpEnabled && dY < 0) {
                callbacks.onSwipeUp(true);
                return true;
            } else if (swipeDownEnabled && dY > 0) {
                callbacks.onSwipeDown(true);
                return true;
            }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        tapEnabled = false;
        Objects.requireNonNull((CommonActivity) callbacks);
        super.onLongPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Two recorded points within twice the slop on both axes count as a two-finger tap and are
        // consumed here without reaching onSingleTap. With slop 8, points (100,100) and (110,112)
        // differ by 10 and 12, both under 16.
        if (touchPoints.size() == 2 && !tapSuppressed) {
            Point p0 = touchPoints.get(0);
            Point p1 = touchPoints.get(1);
            if (Math.abs(p0.x - p1.x) < TOUCH_SLOP * 2 &&
                    Math.abs(p0.y - p1.y) < TOUCH_SLOP * 2) {
                Objects.requireNonNull((CommonActivity) callbacks);
                return true;
            }
        }
        // Reached too when the two points are far apart or taps are suppressed; a suppressed tap
        // reaches no callback.
        if (!tapSuppressed)
            callbacks.onSingleTap(e);
        return super.onSingleTapConfirmed(e);
    }
}
