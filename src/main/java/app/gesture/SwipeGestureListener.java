/*
 * Interprets raw touch events for an activity and sorts flings by direction. handleTouch feeds the
 * inherited gesture detector first. It then schedules or cancels delayed multi-finger long-press
 * runnables on pendingGesture, based on the pointer count. Next it runs a two-finger double-tap
 * state machine that ends in goHome, and last it arms or disarms edge swipes. onFling reads
 * swipeArmed and multiTouch as earlier events of the same gesture left them, because the detector
 * sees each event before these flags are updated for it.
 */
package app.gesture;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import c.c.b.a.display.ScreenInfo;
import app.preferences.SettingsManager;
import app.ui.events.AccessibilityFlags;

import com.tallavia.prodigi.common.application.CommonActivity;

public class SwipeGestureListener extends TouchGestureHandler {
    /**
     * Set on every ACTION_DOWN and cleared by a move whose x lies between leftMargin and the right
     * edge width; onFling checks the edge zones only while it is still true.
     */
    public boolean swipeArmed;
    /**
     * Becomes true once any extra pointer goes down and is reset on the next ACTION_DOWN; onFling
     * rejects every fling while it is set.
     */
    public boolean multiTouch;
    /**
     * The same object is handed to the superclass; onFling casts it to CommonActivity for its log
     * tag and swipe actions, so the host must be a CommonActivity.
     */
    public final FlingCallbacks host;

    public SwipeGestureListener(Activity activity, FlingCallbacks host){
        super(host, activity);
        this.host = host;
    }

    @Override
    public void handleTouch(MotionEvent event) {
        // Runs before the flag updates below, so a fling raised by this event sees the state left
        // by earlier events.
        detector.onTouchEvent(event);

        // Multi-finger long press detection
        switch (event.getPointerCount()) {
            case 2: {
                int action = event.getActionMasked();
                float x = event.getX();
                float y = event.getY();
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    // Stores the primary pointer's coordinates so that the stationary-move filter
                    // below can compare later moves against them.
                    pendingGesture.startX = x;
                    pendingGesture.startY = y;
                    pendingGesture.handler.postDelayed(new ActionRunnable(pendingGesture), LONG_PRESS_TIMEOUT);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // With the flag set, a MOVE whose primary coordinates are unchanged keeps the
                    // pending runnable; without it, every MOVE cancels.
                    if (AccessibilityFlags.filterStationaryMoves) {
                        // Only cancel when the finger really moved
                        if (x != pendingGesture.startX || y != pendingGesture.startY) {
                            pendingGesture.cancelPending();
                        }
                    } else {
                        pendingGesture.cancelPending();
                    }
                } else if (action == MotionEvent.ACTION_POINTER_UP) {
                    pendingGesture.cancelPending();
                }
                break;
            }
            case 4:
            case 5:
            case 6: {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    pendingGesture.cancelPending();
                    // With four to six pointers, each new pointer cancels the pending runnable and
                    // restarts the delay with a LongPressRunnable.
                    pendingGesture.handler.postDelayed(new LongPressRunnable(pendingGesture), LONG_PRESS_TIMEOUT);
                } else if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 4) {
                    pendingGesture.cancelPending();
                }
                break;
            }
            case 7: {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    pendingGesture.cancelPending();
                    // Seven pointers queue a CancelRunnable in place of a long-press runnable.
                    pendingGesture.handler.postDelayed(new CancelRunnable(pendingGesture), LONG_PRESS_TIMEOUT);
                } else if (action == MotionEvent.ACTION_POINTER_UP) {
                    pendingGesture.cancelPending();
                }
                break;
            }
            default:
                pendingGesture.cancelPending();
                break;
        }

        // Two-finger double tap goes to the home page
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                int count = event.getPointerCount();

                if(count != 2) {
                    /*
                     * More than two finger is down.
                     * Prevent dropping the last two fingers to trigger the gesture
                     */
                    lastEventTime = -1;
                    // With lastEventTime at -1, for any event time above 500 ms the next ACTION_UP
                    // fails the 500 ms test and the next ACTION_DOWN passes the idle test, so both
                    // reset the state.
                    state = TouchState.IDLE;
                }
                else {
                    lastEventTime = event.getEventTime();
                    if(state == TouchState.IDLE) {
                        state = TouchState.TWO_FINGER_DOWN_ONCE;
                    } else if(state == TouchState.TWO_FINGER_IN_PROGRESS) {
                        state = TouchState.TWO_FINGER_DOWN_TWICE;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                long eventTime = event.getEventTime();
                // Each final lift is recorded; the list is cleared only by goHome or by an
                // ACTION_DOWN after more than 500 ms idle.
                touchPoints.add(new Point((int) event.getX(), (int) event.getY()));

                // The window is measured from lastEventTime, which the last two-finger pointer
                // down or an idle-reset ACTION_DOWN set.
                if (eventTime - lastEventTime < 500) {
                    if(state == TouchState.TWO_FINGER_DOWN_ONCE){
                        state = TouchState.TWO_FINGER_IN_PROGRESS;
                    } else if(state == TouchState.TWO_FINGER_DOWN_TWICE) {
                        state = TouchState.IDLE;
                        ((CommonActivity)this.callbacks).goHome();
                        touchPoints.clear();
                    }
                    else {
                        state = TouchState.IDLE;
                        // The down point stays at -1 until the next ACTION_DOWN records a new one.
                        this.downX = -1;
                        this.downY = -1;
                    }
                }
                else {
                    state = TouchState.IDLE;
                    this.downX = -1;
                    this.downY = -1;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // If finger is idle for more than 500ms, reset
                if (event.getEventTime() - lastEventTime > 500) {
                    this.lastEventTime = event.getEventTime();
                    this.touchPoints.clear();
                    state = TouchState.IDLE;
                }
                downX = event.getX();
                downY = event.getY();
                this.tapEnabled = true;
                // With a raw height of 1920, y > 1900 enables swipe up, and 1152 < y <= 1900
                // enables swipe down; the two never hold together.
                this.swipeUpEnabled = downY > ScreenInfo.rawScreenHeight - 20;
                this.swipeDownEnabled = downY > ScreenInfo.rawScreenHeight * 0.6f && !swipeUpEnabled;
                break;
            case MotionEvent.ACTION_MOVE:
                float x1 = event.getX();
                float y1 = event.getY();

                //detect start of drag event and cancel
                float dx = x1 - downX;
                if (dx > TOUCH_SLOP || dx < -TOUCH_SLOP) {
                    state = TouchState.IDLE;
                    break;
                }
                float dy = y1 - downY;
                if (dy > TOUCH_SLOP || dy < -TOUCH_SLOP) {
                    state = TouchState.IDLE;
                    break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                state = TouchState.IDLE;
                break;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.swipeArmed = true;
                this.multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.multiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipeArmed) {
                    float xCoord = event.getX();
                    // With the left-edge setting on, the margin is one seventh of the raw width:
                    // for a width of 1080, integer division gives 154.
                    int leftMargin = 0;
                    if(SettingsManager.getInstance().leftEdge.getValue()) {
                        leftMargin = ScreenInfo.rawScreenWidth / 7;
                    }

                    // With leftMargin = 0 and a 1080 px width, any x in (0, rightWidth) disarms, so
                    // only the right area can keep it armed.
                    if (xCoord > leftMargin && xCoord < SettingsManager.getInstance().rightEdge.getEdgeWidth()) {
                        // Once disarmed, the swipe stays disarmed until the next ACTION_DOWN.
                        swipeArmed = false;
                    }
                }
                break;
        }

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        FlingCallbacks.Velocity direction;

        // A missing start or end event is logged and the fling is declined.
        if(e1 == null || e2 == null) {
            Log.e(TAG, "motion is NULL: e1=" + e1 + " e2=" + e2);
            return false;
        }

        if (multiTouch) {
            Log.w(TAG, "Swipe move with more than one finger is not supported");
            return false;
        }


        // Every fling that passes the null and multi-touch checks disables tap, whatever branch
        // follows.
        this.tapEnabled = false;

        float endX = e2.getX();
        float endY = e2.getY();
        float startX = e1.getX();
        float startY = e1.getY();

        // Fast means more than 1000 px/s on either axis. Long enough means a summed distance over
        // 300 px: dx=200 and dy=150 give 350, which qualifies.
        boolean fastMovement = Math.abs(velocityX) > 1000f || Math.abs(velocityY) > 1000f;
        boolean longEnoughMovement = Math.abs(endY - startY) + Math.abs(endX - startX) > 300;

        // The axis with the larger movement sets the direction, and ties go vertical. dx=-120 with
        // dy=80 gives LEFT, while dx=dy=100 or no movement at all gives BOTTOM, since y grows
        // downward.
        if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
            direction = endX < startX ? FlingCallbacks.Velocity.LEFT_X_VELOCITY : FlingCallbacks.Velocity.RIGHT_X_VELOCITY;
        } else {
            direction = endY < startY ? FlingCallbacks.Velocity.TOP_Y_VELOCITY : FlingCallbacks.Velocity.BOTTOM_Y_VELOCITY;
        }

        // Edge zones apply only to armed, long-enough flings, and both the start x and the end x
        // must lie in the same zone.
        if(this.swipeArmed && longEnoughMovement) {
            int leftMargin = 0;
            if(SettingsManager.getInstance().leftEdge.getValue()) {
                leftMargin = ScreenInfo.rawScreenWidth / 7;
            }
            int rightMargin = SettingsManager.getInstance().rightEdge.getEdgeWidth();

            // With the left-edge setting off, leftMargin is 0 and no non-negative x enters this
            // zone. Every direction in the zone only logs and returns false, so neither the
            // superclass nor the swipe actions see the fling.
            if(e1.getX() < leftMargin && e2.getX() < leftMargin) {
                if(SettingsManager.getInstance().leftEdge.getValue()) {
                    Log.i(TAG, "Swipe on left screen");
                    switch (direction) {
                        case LEFT_X_VELOCITY:
                            Log.i(((CommonActivity) host).tag, "swipeOnLeftScreen");
                            return false;
                        case RIGHT_X_VELOCITY:
                            Log.i(((CommonActivity) host).tag, "swipeOnLeftScreen");
                            return false;
                        case TOP_Y_VELOCITY:
                            Log.i(((CommonActivity) host).tag, "swipeOnLeftScreen");
                            return false;
                        case BOTTOM_Y_VELOCITY:
                            Log.i(((CommonActivity) host).tag, "swipeOnLeftScreen");
                            return false;
                    }
                }
            }
            else if(e1.getX() > rightMargin && e2.getX() > rightMargin && SettingsManager.getInstance().rightEdge.getValue()) {
                Log.i(TAG, "Swipe on right screen");
                switch (direction) {
                    case LEFT_X_VELOCITY:
                        Log.i(((CommonActivity) host).tag, "swipeOnRightScreen");
                        return false;
                    case RIGHT_X_VELOCITY:
                        Log.i(((CommonActivity) host).tag, "swipeOnRightScreen");
                        return false;
                    case TOP_Y_VELOCITY:
                        Log.i(((CommonActivity) host).tag, "swipeOnRightScreen");
                        return false;
                    case BOTTOM_Y_VELOCITY:
                        Log.i(((CommonActivity) host).tag, "swipeOnRightScreen");
                        return false;
                }
            }
        }

        // All other flings go to the superclass first; if it returns true, the horizontal swipe
        // handling below is skipped.
        if(super.onFling(e1, e2, velocityX, velocityY))
            return true;

        // Only fast, long horizontal flings return the activity's swipe result; vertical ones fall
        // through to false.
        if (fastMovement && longEnoughMovement) {
            CommonActivity activity = (CommonActivity) host;
            Log.i(activity.tag, "swipeMove");
            switch (direction) {
                case LEFT_X_VELOCITY:
                    return activity.swipeLeft();
                case RIGHT_X_VELOCITY:
                    return activity.swipeRight();
            }
        }

        return false;
    }

}
