/*
 * Keeps one lazily created instance, built on the application context, that steps the music stream
 * volume. It also listens for headset plug and Bluetooth audio connection broadcasts and records
 * them in two flags. Each increase or decrease first applies a pending restore of savedVolume,
 * then moves one step and wraps at the ends only on request. setVolume writes the level and,
 * before Android M, also copies it to the ring stream scaled to that stream's range.
 */
package app.device.input;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;

public class VolumeController {
    /**
     * Serves as the monitor for getInstance, so concurrent first calls create only one instance.
     */
    public static final String LOCK = "c.c.b.a.i.a";
    public static VolumeController instance;
    public final AudioManager audioManager;
    public boolean bluetoothConnected = false;
    public BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                // A state extra of 1 means plugged; a missing extra counts as 0, unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (VolumeController.this.headsetPlugged != plugged) {
                    VolumeController.this.headsetPlugged = plugged;
                }
            }
        }
    };
    public boolean headsetPlugged = false;
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            boolean bluetoothDeviceIsAudio = bluetoothDeviceIsAudio(bluetoothDevice);
            if (bluetoothDeviceIsAudio) {
                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                    VolumeController.this.bluetoothConnected = true;
                    CommonActivity.postDelayedToUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 3500);
                } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    VolumeController.this.bluetoothConnected = false;
                }
            }
        }

        // True for devices offering the audio service or having a headset, handsfree, speaker or car audio class
        private boolean bluetoothDeviceIsAudio(BluetoothDevice bluetoothDevice) {
            // The device class codes that follow are checked only when the audio service bit is
            // absent.
            if (bluetoothDevice.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
                return true;
            }
            int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();
            return deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                    || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                    || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO;
        }
    };
    /**
     * When true, the next increase or decrease first sets the volume back to savedVolume, then
     * clears the flag and steps from there.
     */
    public boolean pendingRestore = false;
    public int savedVolume;
    public VolumeHelper volumeHelper;

    /**
     * CommonApplication.context must already be set, since the first call builds the instance from
     * it.
     */
    public static VolumeController getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new VolumeController(CommonApplication.context);
            }
        }
        return instance;
    }

    public VolumeController(Context context) {
        this.audioManager = (AudioManager) context.getSystemService("audio");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        context.registerReceiver(this.headsetReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter2.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        context.registerReceiver(this.bluetoothReceiver, intentFilter2);
        // The helper wraps the same AudioManager; the step methods read the stream maximum through
        // it.
        this.volumeHelper = new VolumeHelper(this.audioManager);
    }

    /**
     * Restores a saved volume first if one is pending, then raises the music stream by one step.
     * Above the maximum it wraps to 0 only when wrap is true; otherwise nothing changes and false
     * is returned.
     */
    public boolean increaseVolume(boolean wrap) {
        // The restore runs before getVolume, so with savedVolume 7 the step starts from 7 and ends
        // at 8.
        if (this.pendingRestore) {
            setVolume(this.savedVolume);
        }
        boolean changed = false;
        this.pendingRestore = false;
        int volume = getVolume() + 1;
        // With a maximum of 15 and a current 15, the result 16 wraps to 0 when wrap is true;
        // otherwise nothing is written and false is returned.
        if (volume > this.volumeHelper.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            if (wrap) {
                volume = 0;
                changed = true;
            }
        } else {
            changed = true;
        }
        if (changed) {
            setVolume(volume);
        }
        return changed;
    }

    /**
     * Mirrors increaseVolume; below zero it wraps to the stream maximum when wrap is true.
     */
    public boolean decreaseVolume(boolean wrap) {
        if (this.pendingRestore) {
            setVolume(this.savedVolume);
        }
        boolean changed = false;
        this.pendingRestore = false;
        int volume = getVolume() - 1;
        // From 0 the result -1 becomes the stream maximum, such as 15, when wrap is true;
        // otherwise nothing changes.
        if (volume < 0) {
            if (wrap) {
                volume = this.volumeHelper.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                changed = true;
            }
        } else {
            changed = true;
        }
        if (changed) {
            setVolume(volume);
        }
        return changed;
    }

    public int getVolume() {
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * A change of one step uses adjustStreamVolume, while larger jumps set the volume directly.
     * Both pass FLAG_REMOVE_SOUND_AND_VIBRATE.
     */
    public void setVolume(int volume) {
        int musicMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int ringMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int step = volume - getVolume();
        // A step of 1 or -1 matches AudioManager's raise and lower directions, so it is passed as
        // the direction; any other difference, including 0, writes the absolute level.
        if (step == -1 || step == 1) {
            this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, step, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Integer division truncates, so music 8 of 15 with a ring maximum of 7 gives 56 / 15
            // = 3.
            this.audioManager.setStreamVolume(AudioManager.STREAM_RING, (volume * ringMaxVolume) / musicMaxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
}
