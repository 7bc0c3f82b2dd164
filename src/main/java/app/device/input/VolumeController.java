package app.device.input;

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
    public static final String LOCK = "c.c.b.a.i.a";
    public static VolumeController instance;
    public final AudioManager audioManager;
    public boolean bluetoothConnected = false;
    public BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                if (VolumeController.this.headsetPlugged != plugged) {
                    VolumeController.this.headsetPlugged = plugged;
                    CommonActivity activity = CommonActivity.instance;
                }
            }
        }
    };
    public boolean headsetPlugged = false;
    public final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra is read and dereferenced without a null check.
            BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            boolean bluetoothDeviceIsAudio = bluetoothDeviceIsAudio(bluetoothDevice);
            if (bluetoothDeviceIsAudio) {
                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                    VolumeController.this.bluetoothConnected = true;
                    // Notifies the UI thread 3.5 seconds after the link connects rather than at
                    // once.
                    CommonActivity.postDelayedToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonActivity activity = CommonActivity.instance;
                        }
                    }, 3500);
                } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    VolumeController volumeController = VolumeController.this;
                    volumeController.bluetoothConnected = false;
                    boolean plugged = volumeController.headsetPlugged;
                    CommonActivity activity = CommonActivity.instance;
                }
            }
        }

        // True for devices offering the audio service or having a headset, handsfree, speaker or car audio class
        private boolean bluetoothDeviceIsAudio(BluetoothDevice bluetoothDevice) {
            // 262144 is the audio service bit of the Bluetooth class; the device class codes that
            // follow are checked only when that bit is absent.
            if (bluetoothDevice.getBluetoothClass().hasService(262144)) {
                return true;
            }
            int deviceClass = bluetoothDevice.getBluetoothClass().getDeviceClass();
            return deviceClass == 1028 || deviceClass == 1032 || deviceClass == 1044 || deviceClass == 1048 || deviceClass == 1056 || deviceClass == 1064;
        }
    };
    public boolean pendingRestore = false;
    public int savedVolume;
    public VolumeHelper volumeHelper;

    /**
     * A lazily created singleton guarded by a class-wide lock; receivers are registered only once,
     * on first creation.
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
        context.registerReceiver(this.mBluetoothReceiver, intentFilter2);
        this.volumeHelper = new VolumeHelper(this.audioManager);
    }

    /**
     * Restores a saved volume first if one is pending, then raises the music stream by one step.
     * Above the maximum it wraps to 0 only when z is true; otherwise nothing changes and false is
     * returned.
     */
    public boolean increaseVolume(boolean z) {
        if (this.pendingRestore) {
            setVolume(this.savedVolume);
        }
        boolean z2 = false;
        this.pendingRestore = false;
        int volume = getVolume() + 1;
        if (volume > this.volumeHelper.audioManager.getStreamMaxVolume(3)) {
            if (z) {
                volume = 0;
                z2 = true;
            }
        } else {
            z2 = true;
        }
        if (z2) {
            setVolume(volume);
        }
        return z2;
    }

    /**
     * Mirrors increaseVolume; below zero it wraps to the stream maximum when z is true.
     */
    public boolean decreaseVolume(boolean z) {
        if (this.pendingRestore) {
            setVolume(this.savedVolume);
        }
        boolean z2 = false;
        this.pendingRestore = false;
        int volume = getVolume() - 1;
        if (volume < 0) {
            if (z) {
                volume = this.volumeHelper.audioManager.getStreamMaxVolume(3);
                z2 = true;
            }
        } else {
            z2 = true;
        }
        if (z2) {
            setVolume(volume);
        }
        return z2;
    }

    public int getVolume() {
        return this.audioManager.getStreamVolume(3);
    }

    /**
     * A change of one step uses adjustStreamVolume, while larger jumps set the volume directly.
     * Flag 8 asks for feedback sound.
     */
    public void setVolume(int i) {
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(3);
        int streamMaxVolume2 = this.audioManager.getStreamMaxVolume(2);
        int volume = i - getVolume();
        if (volume == -1 || volume == 1) {
            this.audioManager.adjustStreamVolume(3, volume, 8);
        } else {
            this.audioManager.setStreamVolume(3, i, 8);
        }
        // Before API 23 the ring stream is scaled to match. For example, with music at 10 of 15
        // and a ring maximum of 7, the ring is set to 10*7/15 = 4 because integer division
        // truncates.
        if (Build.VERSION.SDK_INT < 23) {
            this.audioManager.setStreamVolume(2, (i * streamMaxVolume2) / streamMaxVolume, 8);
        }
    }
}
