/*
 * Gesture callbacks that also carry a four-way fling velocity enumeration.
 */
package app.gesture;

public interface FlingCallbacks extends GestureCallbacks {

    enum Velocity {
        RIGHT_X_VELOCITY,
        LEFT_X_VELOCITY,
        BOTTOM_Y_VELOCITY,
        TOP_Y_VELOCITY
    }

}
