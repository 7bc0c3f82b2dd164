/*
 * Holds state for tracking one touch gesture: the callback given at construction, a list of motion
 * events, the down coordinates and the device's scaled touch slop.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.LinkedList;

public class GestureTracker {

    public interface Callback {
    }

    public final Callback callback;

    // tracked motion events
    public final LinkedList<MotionEvent> events = new LinkedList<>();

    public float downX;
    public float downY;

    public final int touchSlop;

    public final boolean hasEvents() {
        return !events.isEmpty();
    }


    public GestureTracker(Context context, Callback callback ) {
        this.callback = callback;
        // Read once per tracker from the context's ViewConfiguration, so the slop follows the
        // device's display density.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
}
