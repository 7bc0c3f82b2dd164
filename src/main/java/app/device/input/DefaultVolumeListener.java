/*
 * Forwards each volume button press and release to the same-named callback, if the weakly held
 * callbacks still exist, and logs the event. A cleared reference drops the event silently.
 */
package app.device.input;

import android.util.Log;

public class DefaultVolumeListener extends VolumeButtonListener {
    public static final String TAG = "i";

    @Override
    public void onUpPressed(int i) {
        // The callbacks are held weakly, so this may be null once they are collected; the press is
        // then neither logged nor forwarded.
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Up Button Pressed");
            volumeCallbacks.onVolumeUpPressed(i);
        }
    }

    @Override
    public void onUpReleased() {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Up Button Released");
            volumeCallbacks.onVolumeUpReleased();
        }
    }

    @Override
    public void onDownPressed(int i) {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Down Button Pressed");
            volumeCallbacks.onVolumeDownPressed(i);
        }
    }

    @Override
    public void onDownReleased() {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Down Button Released");
            volumeCallbacks.onVolumeDownReleased();
        }
    }
}
