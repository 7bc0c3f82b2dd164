/*
 * Swaps the two volume buttons: an up press or release is forwarded as a down event and a down
 * event as an up event. Each log message names the callback that is called, not the physical
 * button.
 */
package app.device.input;

import android.util.Log;

public class InvertedVolumeListener extends DefaultVolumeListener {
    /**
     * Hides the parent's TAG, so logs from this class carry this tag.
     */
    public static final String TAG = "j";

    @Override
    public void onUpPressed(int i) {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Down Button Pressed");
            volumeCallbacks.onVolumeDownPressed(i);
        }
    }

    @Override
    public void onUpReleased() {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Down Button Released");
            volumeCallbacks.onVolumeDownReleased();
        }
    }

    @Override
    public void onDownPressed(int i) {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Up Button Pressed");
            volumeCallbacks.onVolumeUpPressed(i);
        }
    }

    @Override
    public void onDownReleased() {
        VolumeCallbacks volumeCallbacks = this.listenerRef.get();
        if (volumeCallbacks != null) {
            Log.i(TAG, "Volume Up Button Released");
            volumeCallbacks.onVolumeUpReleased();
        }
    }
}
