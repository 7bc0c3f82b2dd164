package com.tallavia.ttsservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.tts.ipc.AbortObserver;
import app.tts.ipc.TtsListener;
import app.speech.SpeechPlayer;
import tts.client.ServiceHandle;
import tts.service.SpeechService;
import tts.service.TtsServiceBinderImpl;
import tts.service.VerbosityStub;
import app.common.observe.CollectionDispatcher;

import com.tallavia.ttsservice.client.TtsMessage;

import java.util.Vector;

/**
 * Text to speech service that queues speech requests and speaks them on a
 * worker thread.
 *
 */
public abstract class TtsService extends Service implements Runnable, ServiceHandle {

    /**
     * Requests are spoken one at a time on a worker thread; the service object itself is the
     * monitor that wakes that thread.
     */
    public final static String logTag = TtsService.class.getName();

    /**
     * Class to manage the observers list.
     */
    public class ClientCallbackList extends CollectionDispatcher<AbortObserver> {
        /**
         * Each call asks one observer to abort; an observer whose remote call fails is dropped
         * from the list.
         */
        @Override
        public void handleItem(Object item) {
            AbortObserver callback = (AbortObserver) item;

            try {
                callback.abort();
            } catch (RemoteException e) {
                e.printStackTrace();
                items.remove(callback);
            }
        }
    }

    /**
     * Callbacks and command receiver library.
     */
    public final ClientCallbackList callbacks = new ClientCallbackList();
    public final TtsServiceBinderImpl binder = new TtsServiceBinderImpl(this);
    public final VerbosityStub verbosityBinder = new VerbosityStub(this);

    /**
     * Handle of the speech request messages from the applications.
     */
    public final Vector<TtsMessage> messageQueue = new Vector<TtsMessage>();

    /**
     * Handle of the working thread.
     */
    public Thread thread = null;

    public SpeechService engine = null;

    public boolean flushRequested = false;
    public boolean stopRequested = false;
    /**
     * Starts at -1 so the first message gets id 0.
     */
    public long messageCounter = -1;
    public TtsMessage currentMessage = null;

    /**
     * Should return the name of the TTS engine
     *
     * @return The TTS engine name
     */
    public abstract String getEngineName();

    /**
     * Should return the default TTS rate
     *
     * @return The default TTS rate
     */
    public abstract int getDefaultRate();

    /**
     * Should return the default TTS voice
     *
     * @return The default TTS voice
     */
    public abstract String getDefaultVoice();

    /**
     * Should return the name of available voices
     *
     * @return The name of available voices.
     */
    public abstract String[] getVoices();

    /**
     * Callback called when the engine is ready. To override.
     */
    public abstract void onEngineReady();

    /**
     * Tells every observer to abort, then drains the queue, sending onDone for each message that
     * has a callback so no client waits forever for speech that will not happen.
     */
    public void deliverPendingMessages() {

        callbacks.dispatchAll();

        while (!messageQueue.isEmpty()) {
            TtsMessage message;
            synchronized (messageQueue) {
                if (messageQueue.isEmpty()) break;
                message = messageQueue.remove(0);
            }

            if (TtsMessage.isDeliverable(message)) {
                try {
                    message.callback.onDone(message.id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public boolean isSpeaking() {
        if (engine != null) {
            return ((SpeechPlayer) engine).isBusy();
        }
        return false;
    }

    /**
     * Make properly the service stop
     */
    public void stop() {

        // The flag is read by the worker loop, which exits after its current pass once woken.
        stopRequested = true;

        thread = null;

        deliverPendingMessages();

        // Wakes the worker if it is waiting so it can see stopRequested.
        synchronized (this) {
            this.notify();
        }
    }

    public void requestFlush() {
        synchronized (this) {
            // Queued messages are answered and dropped before the flag is set, so the worker only
            // stops playback of what is already speaking.
            deliverPendingMessages();
            this.flushRequested = true;
            this.notify();
        }
    }

    /**
     * Returns the id given to this message; for a null message it returns the last id used.
     */
    public synchronized long enqueueMessage(TtsMessage message, TtsListener callback) {
        if (message != null) {
            message.id = ++messageCounter;
            message.callback = callback;

            // A null rate means no rate was chosen, so the engine default applies.
            if (message.rate == null) {
                message.setRate(getDefaultRate());
            }
            if (message.voice == null || message.voice.isEmpty()) {
                String defaultVoice = getDefaultVoice();
                // An empty default leaves the voice as it was.
                if (!defaultVoice.isEmpty()) {
                    message.voice = defaultVoice;
                }
            }

            // The engine and worker thread are created lazily on the first message, and again
            // after a stop has cleared the engine.
            if (engine == null) {
                Log.i(logTag, "Using a low-buffered TTS");
                engine = new SpeechPlayer(this, getVoices(), this);

                if (thread == null) {
                    stopRequested = false;
                    thread = new Thread(this);
                    thread.start();
                }
            }
            // Adding and notifying under the same monitor the worker waits on keeps the wake-up
            // from being lost.
            synchronized (this) {
                this.messageQueue.add(message);
                this.notify();
            }
        } else {
            Log.e(logTag, "talk -> message is NULL");
        }
        return messageCounter;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Verbosity clients get their own binder; every other action gets the speech binder.
        if ("com.tallavia.iris.tts.service.TtsService.VERBOSITY_CLIENT".equals(action)) {
            return verbosityBinder;
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        this.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void run() {

        // Waits while nothing is queued or speech is in progress; something must notify the
        // monitor after speaking ends or the next message is not taken.
        while (true) {
            synchronized (this) {
                //We put all the control here, to avoid request of the monitor
                //twice: one for wait and one for check the condition.
                if (messageQueue.isEmpty() || isSpeaking()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A flush takes this pass, so no new message starts on it.
            if (flushRequested) {
                if (engine != null) {
                    ((SpeechPlayer) engine).stopPlayback();
                }
                flushRequested = false;
            } else {
                synchronized (messageQueue) {
                    if (!messageQueue.isEmpty() && !isSpeaking()) {
                        // Take the next message to speak from the queue.
                        currentMessage = messageQueue.remove(0);
                    }
                }

                if (currentMessage != null) {
                    // Start speaking
                    ((SpeechPlayer) engine).speechWithInfo(currentMessage);
                    currentMessage = null;
                }
            }
            // Stopping releases the engine, so the next enqueue builds a new one.
            if (stopRequested) {
                if (engine != null) {
                    ((SpeechPlayer) engine).stopSpeechPlayer();
                    engine = null;
                }

                break;
            }
        }
    }
}
