/*
 * Receives tap, swipe-down and swipe-up notifications, and inherits the action gesture.
 */
package app.gesture;

import android.view.MotionEvent;

public interface GestureCallbacks extends ActionListener {

    void onSingleTap(MotionEvent event);

    void onSwipeDown(boolean inverted);

    void onSwipeUp(boolean inverted);
}
