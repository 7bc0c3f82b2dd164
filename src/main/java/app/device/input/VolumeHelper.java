/*
 * Holds one AudioManager, through which VolumeController reads the music stream maximum.
 */
package app.device.input;

import android.media.AudioManager;

public class VolumeHelper {
    public final AudioManager audioManager;

    public VolumeHelper(AudioManager audioManager) {
        this.audioManager = audioManager;
    }
}
