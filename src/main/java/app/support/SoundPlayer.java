/*
 * Plays short UI sound effects through one SoundPool shared via getInstance. The constructor
 * builds the pool and hands loading of the ten raw resources to CommonApplication.executorService,
 * so loadedSounds fills in the background. Until an effect's entry appears, play logs instead of
 * playing. Playback is skipped entirely when the sounds setting is off or muted is set. finalize
 * releases the pool and clears the shared instance, so a later getInstance builds a new player.
 */
package app.support;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import app.preferences.SettingsManager;

import java.util.HashMap;

public class SoundPlayer {
    public static final String TAG = "c.c.b.a.l.a";
    public static SoundPlayer instance;
    
    public boolean muted = false;
    /**
     * Set around construction inside the class lock. A getInstance call made on the same thread
     * while the constructor runs therefore returns null instead of starting a second construction.
     */
    public static boolean creating;
    public final SoundPool soundPool;
    /**
     * Obtained during field initialization, so CommonApplication.context must already be set when
     * the first instance is created.
     */
    public final AudioManager audioManager = (AudioManager) CommonApplication.context.getSystemService(Context.AUDIO_SERVICE);
    public final HashMap<SoundEffect, Integer> loadedSounds;
    
    public enum SoundEffect {
        BEEP,
        SELECT,
        CHANGE_VALUE,
        CAMERA_SHUTTER,
        BEEP_MIN_MAX,
        BEEP_ERROR,
        TICK,
        CLICK,
        BEEP_ACCURATE_DONE,
        TURN_PAGE
    }
    
    public static SoundPlayer getInstance() {
        synchronized (SoundPlayer.class) {
            if (null == instance && !creating) {
                creating = true;
                instance = new SoundPlayer();
                creating = false;
            }
            return instance;
        }
    }
    
    public SoundPlayer() {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .build();
        loadedSounds = new HashMap<>();
        // The listener does nothing, and entries are stored from load's return value. An effect
        // can therefore be in the map before its sample has finished decoding.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        CommonApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                Context context = CommonApplication.context;
                // Each load uses priority 1 and returns the sample id at once, and that id is what
                // play later looks up.
                loadedSounds.put(SoundEffect.BEEP, soundPool.load(context, R.raw.beep, 1));
                loadedSounds.put(SoundEffect.SELECT, soundPool.load(context, R.raw.beep_select, 1));
                loadedSounds.put(SoundEffect.CHANGE_VALUE, soundPool.load(context, R.raw.beep_change_value, 1));
                loadedSounds.put(SoundEffect.CAMERA_SHUTTER, soundPool.load(context, R.raw.camera_shutter, 1));
                loadedSounds.put(SoundEffect.BEEP_MIN_MAX, soundPool.load(context, R.raw.beep_min_max, 1));
                loadedSounds.put(SoundEffect.BEEP_ERROR, soundPool.load(context, R.raw.beep_limit_reached, 1));
                loadedSounds.put(SoundEffect.TICK, soundPool.load(context, R.raw.effect_tick, 1));
                loadedSounds.put(SoundEffect.CLICK, soundPool.load(context, R.raw.effect_click, 1));
                loadedSounds.put(SoundEffect.BEEP_ACCURATE_DONE, soundPool.load(context, R.raw.beep_ocr_accurate, 1));
                loadedSounds.put(SoundEffect.TURN_PAGE, soundPool.load(context, R.raw.turn_page, 1));
            }
        });
    }
    
    public void play(SoundEffect effect) {
        if (SettingsManager.getInstance().sounds.getValue() && !muted) {
            Integer soundId = loadedSounds.get(effect);
            if (null != soundId) {
                // Both channels play at 0.8 volume, with priority 1, loop 0 so the sound plays
                // once, and rate 1 for normal speed.
                soundPool.play(soundId, 0.8f, 0.8f, 1, 0, 1);
            }
            else Log.e(TAG, "Sound not yet loaded: " + effect);
        }
    }
    
    @Override
    public void finalize() throws Throwable {
        soundPool.release();
        loadedSounds.clear();
        // Alongside releasing the pool, this also asks the system AudioManager to unload its own
        // sound effects.
        audioManager.unloadSoundEffects();
        instance = null;
        super.finalize();
    }
}
