/*
 * Implements the VerbosityService interface on the service side, routing every call through one
 * SpeechQueue created on first use. speak converts the int it receives back into an
 * Interruptibility by ordinal and tags the text with the engine name. stop trims the queue and,
 * unless the current speech is UNINTERRUPTIBLE, flushes the engine.
 */
package tts.service;

import android.util.Log;

import app.tts.ipc.VerbosityService;
import com.tallavia.ttsservice.service.TtsService;

import java.io.File;

public class VerbosityStub extends VerbosityService.Stub {

    public static final String TAG = VerbosityStub.class.getName();

    public final TtsService service;

    public SpeechQueue speechQueue;

    public VerbosityStub(TtsService service) { this.service = service; }

    /**
     * Created on first use, so registration with the engine callbacks happens only then.
     */
    public final synchronized SpeechQueue getSpeechQueue() {
        // Because the method is synchronized, two first calls cannot both construct a queue and
        // register two observers.
        if (this.speechQueue == null) {
            this.speechQueue = new SpeechQueue(service);
        }
        return this.speechQueue;
    }

    @Override
    public boolean isReady() {
        SpeechQueue speechQueue = getSpeechQueue();
        // Reports ready only when the engine is silent and nothing is parked in the queue.
        if (speechQueue.service.isSpeaking()) {
            return false;
        }

        if (!speechQueue.queue.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSpeaking() {
        // Ready as soon as one voice folder has content
        for (String voiceFolderPath : service.getVoices()) {
            File voiceFolder = new File(voiceFolderPath); // dir
            // listFiles returns null for a path that is not a readable directory, and that case
            // counts as empty.
            File[] contents = voiceFolder.listFiles();

            if (contents != null && contents.length > 0) {
                return true; // one voice is enough
            }
        }
        Log.e(TAG, "Not ready : no existing voice folders");
        return false;
    }

    @Override
    public void speak(String text, boolean clearQueue,  int interruptibility) {
        SpeechQueue speechQueue = getSpeechQueue();
        // An out-of-range int throws ArrayIndexOutOfBoundsException from values(); 0, 1 and 2 map
        // to UNINTERRUPTIBLE, UNINTERRUPTIBLE_IN_CONTEXT and INTERRUPTIBLE.
        speechQueue.enqueue(text, clearQueue,
                            Interruptibility.values()[interruptibility],
                            speechQueue.service.getEngineName());
    }

    @Override
    public void stop() {
        SpeechQueue speechQueue = getSpeechQueue();
        Interruptibility maxImmediatePriority = Interruptibility.UNINTERRUPTIBLE;
        synchronized (speechQueue.queue) {
            synchronized (speechQueue.queue) {
                int size = speechQueue.queue.size();
                while (--size >= 0) {
                    SpeechQueue.QueuedUtterance old = speechQueue.queue.get(size);
                    // Keeps only UNINTERRUPTIBLE entries, walking from the end so that removals do
                    // not shift indexes not yet visited.
                    if (old == null || old.mode != maxImmediatePriority) {
                        speechQueue.queue.remove(size);
                    }
                }
            }

            // UNINTERRUPTIBLE speech that is playing is left alone; for any other mode the engine
            // is flushed with interrupting set, so the resulting abort keeps the surviving
            // entries.
            if (speechQueue.interruptibility != maxImmediatePriority) {
                speechQueue.interrupting = true;
                speechQueue.service.requestFlush();

                // If entries survive, the state becomes UNINTERRUPTIBLE so that new requests keep
                // queuing behind them.
                if (speechQueue.queue.isEmpty()) {
                    speechQueue.interruptibility = Interruptibility.INTERRUPTIBLE;
                } else {
                    speechQueue.interruptibility = maxImmediatePriority;
                }
            }
        }
    }
}
