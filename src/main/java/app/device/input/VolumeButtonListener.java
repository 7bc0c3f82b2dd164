/*
 * Abstract base for receivers of volume button presses and releases. Subclasses reach their
 * callbacks through listenerRef, which starts null and must be set before events arrive.
 */
package app.device.input;

import java.lang.ref.WeakReference;

public abstract class VolumeButtonListener {
    public WeakReference<VolumeCallbacks> listenerRef = null;

    public abstract void onDownPressed(int i);

    public abstract void onDownReleased();

    public abstract void onUpPressed(int i);

    public abstract void onUpReleased();
}
