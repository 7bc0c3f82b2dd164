/*
 * Drives a speech engine for one message at a time. The constructor registers voice files,
 * buildUtterance switches voice when the message asks for a different one and adds control tags,
 * and the callback turns engine events into client notifications. PlaybackState is shared by the
 * callback, stopPlayback and SpeechTask, which sets muted before speaking again so that the old
 * utterance's stop event sends no onDone. On a voice change, the engine's output is replaced by a
 * 22050 Hz track kept in track. fadeOut ramps that track down, and engine event 0 sets it back to
 * full volume.
 */
package app.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.RemoteException;
import android.util.Log;

import com.lorrirex.android.tts.acattsandroid;
import com.tallavia.ttsservice.client.TtsMessage;
import com.tallavia.ttsservice.service.TtsService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tts.client.ServiceHandle;
import tts.service.SpeechService;

public class SpeechPlayer implements SpeechService {

    /**
     * A null or empty path skips scanning entirely. Otherwise each entry is handed to
     * scanVoiceFiles as a File, and buildUtterance loads a voice only when that scan left
     * voiceCount above zero.
     */
    public SpeechPlayer(Context context, String[] path, ServiceHandle service) {
        state = new PlaybackState(service);
        engine = new acattsandroid(context, callback, null);
        engine.nSetLicense(0L, 0L, "LICENSE_KEY_PLACEHOLDER");
        String[] successful;
        if (path == null)
            successful = new String[]{""};
        else if (path.length == 0)
            successful = new String[]{""};
        else {
            engine.nGetVoiceList(path);
            // The count and both lists are reset before scanning. The lists are static, so they
            // are shared by every engine instance and a new player discards what an earlier one
            // collected.
            engine.voiceCount = 0;
            acattsandroid.G = new ArrayList<>();
            acattsandroid.F = new ArrayList<>();
            for (String voice : path)
                engine.scanVoiceFiles(new File(voice));
            if (engine.voiceCount == 0)
                successful = new String[]{""};
            else
                successful = acattsandroid.G.toArray(new String[acattsandroid.G.size()]);
        }
        Arrays.toString(successful);
        Log.i(TAG, "Version : " + engine.nGetVersion());
    }

    /**
     * Blocks for at most 50 ms and returns sooner if another thread calls notify on this player.
     * An interruption is only printed, and the thread's interrupt status is not restored.
     */
    public final void waitBriefly() {
        try {
            synchronized (this) {
                wait(50);
            }
        } catch (InterruptedException x) {
            x.printStackTrace();
        }
    }

    public final String buildUtterance(TtsMessage message) {
        // Voice loading runs only when the requested voice differs from loadedVoice, so repeated
        // messages in the same voice reuse the current track. A null voice throws
        // NullPointerException here.
        if (!message.voice.equals(loadedVoice)) {
            loadedVoice = message.voice;
            // The old track is faded before the engine is stopped, in the same order stopPlayback
            // uses.
            fadeOut();
            engine.stop();
            // load the new voice into the engine and prepare its audio output
            loadVoice:
            {
                // With no scanned voices the loading block is skipped and control goes straight to
                // the track replacement below.
                if (engine.voiceCount > 0) {
                    if (engine.playState == 1) {
                        engine.stop();
                        engine.playState = 0;
                    }
                    // The value nLoadVoice returns is treated as the voice's sample rate. For
                    // example, a return of 44100 fails the check below, so neither the track setup
                    // nor the thread start runs.
                    int sampleRate = engine.nLoadVoice(loadedVoice, "");
                    engine.sampleRate = sampleRate;
                    if ((sampleRate == 8000 || sampleRate == 11025 || sampleRate == 16000 || sampleRate == 22050)
                            && (!engine.keepTrack || engine.audioTrack == null)) {
                        // Track setup runs only while engine.a is null. Otherwise the engine's
                        // track reference is just cleared.
                        if (engine.a == null) {
                            AudioTrack oldTrack = engine.audioTrack;
                            if (oldTrack != null) {
                                oldTrack.release();
                                engine.audioTrack = null;
                            }
                            if (sampleRate != 0) {
                                AudioTrack engineTrack = engine.audioTrack;
                                if (engineTrack == null) {
                                    // If the minimum size query reports ERROR, 2000 is used
                                    // instead. The result is then multiplied by engine.w before it
                                    // becomes the track's buffer size.
                                    if ((engine.e = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)) == AudioTrack.ERROR) {
                                        engine.e = 2000;
                                    }
                                    engine.e *= engine.w;
                                    // A track that fails to initialize is dropped, and the labeled
                                    // break skips the thread start below.
                                    if ((engine.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.e, AudioTrack.MODE_STREAM)).getState() == AudioTrack.STATE_UNINITIALIZED) {
                                        engine.audioTrack = null;
                                        break loadVoice;
                                    }
                                } else if (engineTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                                    engine.audioTrack = null;
                                    break loadVoice;
                                }
                                engine.nGetAudioBufferSize();
                            }
                        } else {
                            engine.audioTrack = null;
                        }
                        // Reached only when the track setup did not break out. Each of the two
                        // threads is created and started only if its field is still null.
                        engine.shutdownRequested = false;
                        if (engine.B == null) {
                            (engine.B = engine.new c_2()).start();
                        }
                        if (engine.C == null) {
                            (engine.C = engine.new g()).start();
                        }
                    }
                }
            }
            // route the engine through our own 22050 Hz track so it can be faded
            int bufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The new track is also stored in track, which is the track that fadeOut and the start
            // event adjust.
            AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track = newTrack;
            // The engine is stopped before its previous track is released, and only then is it
            // given the new track.
            if (engine.audioTrack != null) {
                engine.stop();
                engine.audioTrack.release();
                engine.audioTrack = null;
            }
            engine.audioTrack = newTrack;
            // engine.keepTrack is true only when the new track initialized.
            if (newTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                engine.audioTrack = null;
                engine.keepTrack = false;
            } else {
                engine.keepTrack = true;
            }
        }
        // The rate is applied on every call, whether or not the voice changed.
        engine.nSetSpeechRate(message.rate.intValue());
        StringBuilder builder = new StringBuilder();
        StringBuilder suffixBuilder = new StringBuilder();
        // The spell tags wrap the text. The closing tag goes in the suffix, after the text, so it
        // does not move any text positions.
        if (message.spell) {
            builder.append("\\RmS=1\\ ");
            suffixBuilder.append("\\RmS=0\\ ");
        }
        if (message.pause > 0) {
            builder.append("\\Pau=").append(message.pause).append("\\ ");
        }
        // offset grows by the prefix length on each call. For example, spell plus a pause of 300
        // gives an 8-character spell tag and a 10-character pause tag, so offset rises by 18.
        message.offset += builder.length();
        return builder.toString() + message.messageText + suffixBuilder.toString();
    }

    public final acattsandroid.PlaybackCallback callback = new acattsandroid.PlaybackCallback() {
        @Override
        public void onEvent(long eventType, long eventData1, long eventData2, long eventData3, long eventData4) {
            switch ((int) eventType) {
                // Full volume is set again here because fadeOut leaves the track near silent. The
                // position restarts at zero for the new utterance.
                case 0: // playback started
                    started = true;
                    if (track != null) {
                        float max = AudioTrack.getMaxVolume();
                        track.setVolume(max);
                    }
                    state.muted = false;
                    state.position = 0;
                    if (TtsMessage.isDeliverable(state.message)) {
                        try {
                            state.message.callback.onStart();
                        } catch (RemoteException x) {
                            x.printStackTrace();
                        }
                    }
                    break;
                case 2: // text position
                    int position = (int) eventData1;
                    int length = (int) eventData2;
                    if (!state.muted) {
                        TtsMessage message = state.message;
                        if (message != null) {
                            // Engine positions count from the start of the built utterance. With
                            // offset 18, a reported 20 becomes 2 for the client. A reported 10
                            // lies inside the tags, so the event is dropped and state.position
                            // keeps its old value.
                            position -= message.offset;
                            if (position < 0) {
                                return;
                            }
                        }
                        // SpeechTask restarts speech from this value when the rate changes.
                        state.position = position;
                        if (TtsMessage.isDeliverable(message)) {
                            try {
                                state.message.callback.onProgress(position, length);
                            } catch (RemoteException x) {
                                x.printStackTrace();
                            }
                        }
                    }
                    break;
                case 6: // audio buffer loaded
                    state.bufferReady = true;
                    break;
                case 7: // playback stopped
                    // While muted, the stop event sends no onDone and keeps the message, so
                    // SpeechTask can speak it again.
                    if (!state.muted) {
                        if (TtsMessage.isDeliverable(state.message)) {
                            try {
                                state.message.callback.onDone(state.message.id);
                            } catch (RemoteException x) {
                                x.printStackTrace();
                            }
                        }
                        state.message = null;
                        state.bufferReady = false;
                        state.active = false;
                        // Wakes one thread waiting on the service object's monitor once the
                        // message has finished.
                        if (state.service != null) {
                            TtsService ttsService = (TtsService) state.service;
                            synchronized (ttsService) {
                                ttsService.notify();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lowers the volume in 50 equal steps from maximum to minimum, asking for a half-millisecond
     * wait after each step. Because the method is synchronized, the wait releases this player's
     * monitor, and a notify on the player can cut a step short. On interruption the volume jumps
     * straight to minimum. The volume stays low until the next start event.
     */
    public final synchronized void fadeOut() {
        if (track == null)
            return;
        float max = AudioTrack.getMaxVolume();
        float min = AudioTrack.getMinVolume();
        float numIterations = 50;
        float decrement = (max - min) / numIterations;
        float level = max;
        while (level > min) {
            level -= decrement;
            try {
                track.setVolume(level);
                wait(0, 500000);
            } catch (InterruptedException x) {
                track.setVolume(min);
                x.printStackTrace();
                return;
            }
        }
    }

    /**
     * Fade first so halting the engine does not click. The caller is notified with onStop before
     * the engine is stopped.
     */
    public void stopPlayback() {
        fadeOut();
        // active is cleared before the client hears onStop, so a client that checks state from
        // onStop sees playback as inactive.
        state.active = false;
        if (TtsMessage.isDeliverable(state.message)) {
            try {
                state.message.callback.onStop(state.message.id);
            } catch (RemoteException x) {
                x.printStackTrace();
            }
        }
        engine.stop();
        // Gives the engine a short pause after stopping before any new speech is started.
        waitBriefly();
    }

    public final PlaybackState state;
    public final acattsandroid engine;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null until the first voice change, and fadeOut and the start event do nothing while it is
     * null.
     */
    public AudioTrack track;
    /**
     * Set by the start event and cleared by SpeechTask, so a rate change restarts speech at most
     * once per started utterance.
     */
    public boolean started = false;
    /**
     * Compared with each message's voice to decide whether buildUtterance must load a voice and
     * replace the track.
     */
    public String loadedVoice = "";

    public static final String TAG = "c.c.d.e.c";

}
