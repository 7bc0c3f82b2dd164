/*
 * Sits between incoming speech requests and the TtsService engine, holding back text while
 * non-interruptible speech plays. The interruptibility field records the mode of the last text
 * sent. While it is INTERRUPTIBLE, enqueue sends text straight to the engine; otherwise enqueue
 * parks the text in queue. When the engine reports that the message stored in playbackId has
 * stopped or finished, the state returns to INTERRUPTIBLE and drainQueue resends the parked text.
 * This state is guarded by the queue monitor, which the engine callbacks and VerbosityStub also
 * lock.
 */
package tts.service;

import android.util.Log;

import app.tts.ipc.AbortObserver;
import app.tts.ipc.TtsListener;
import com.tallavia.ttsservice.client.TtsMessage;
import com.tallavia.ttsservice.service.TtsService;

import java.util.LinkedList;

public class SpeechQueue {

    public static final String TAG = SpeechQueue.class.getName();

    public final TtsService service;

    public final UtteranceList queue = new UtteranceList();

    public Interruptibility interruptibility = Interruptibility.INTERRUPTIBLE;

    /**
     * Engine id of the last non-interruptible message sent, and only a stop or done for this id
     * releases the queue; it is set to -1 when an outside abort resets playback.
     */
    public long playbackId = -1L;

    /**
     * Set just before this code requests a flush, so the abort that the flush triggers is
     * recognized as its own and does not wipe the queue.
     */
    public boolean interrupting = false;


    // Callback exposed to TTS engine
    public final QueueCallback queueCallback = new QueueCallback();

    public SpeechQueue(TtsService service) {
        this.service = service;
        // Registers for engine abort notifications at construction, so each SpeechQueue adds one
        // observer to the service.
        service.callbacks.items.add(queueCallback.abortObserver);
    }

    public void enqueue(String text, boolean clearQueue, Interruptibility interruptibility, String voicePath) {
        // Null or empty text is ignored without changing any state.
        if (text == null || text.isEmpty()) {
            return;
        }

        synchronized (queue) {
            if (this.interruptibility == Interruptibility.INTERRUPTIBLE) {
                Log.i(TAG, "\"" + text + "\" Reading");

                if (clearQueue) {
                    interrupting = true;
                    service.requestFlush();
                }

                // Start playing the utterance and store its ID so we can check
                // against the queue later.
                TtsMessage message = new TtsMessage(text, queueCallback);
                message.voice = voicePath;
                long id = service.enqueueMessage(message, queueCallback);

                // The new text's mode becomes the current state, so sending an
                // UNINTERRUPTIBLE_IN_CONTEXT item makes later requests queue until it ends.
                this.interruptibility = interruptibility;
                if (interruptibility != Interruptibility.INTERRUPTIBLE) {
                    playbackId = id;
                }
            } else {
                // Get rid of interruptible utterances
                if (clearQueue) {
                    synchronized (queue) {
                        // Walks from the end so that removing an index does not shift entries
                        // still to be visited; with three items, indexes 2, 1 and 0 are checked,
                        // and only INTERRUPTIBLE ones go.
                        int size = queue.size();
                        while (--size >= 0) {
                            QueuedUtterance old = queue.get(size);
                            if (old == null || old.mode == Interruptibility.INTERRUPTIBLE) {
                                queue.remove(size);
                            }
                        }
                    }
                }

                // Enqueue utterance
                queue.add(new QueuedUtterance(text, interruptibility, voicePath));
            }
        }
    }

    public class QueueCallback extends TtsListener.TtsListenerStub {

        @Override
        public void onStart() {
        }

        @Override
        public void onDone(long messageId) {
            // A finished message is handled exactly like a stopped one.
            onStop(messageId);
        }

        @Override
        public void onProgress(long currentSample, long totalSamples) {
        }

        @Override
        public void onStop(long messageId) {
            synchronized (queue) {
                // Stops of any other message, including interruptible ones, leave the state
                // unchanged.
                if (playbackId == messageId) {
                    // The non-interruptible message has ended; resume the queue
                    interruptibility = Interruptibility.INTERRUPTIBLE;
                    drainQueue();
                }
            }
        }

        public AbortObserver abortObserver = new PlaybackListener();

        public class PlaybackListener extends AbortObserver.AbortObserverStub {
            @Override
            public void abort() {
                // Reset playback state
                synchronized (queue) {
                    // An abort while interrupting is set is the echo of this class's own flush, so
                    // the flag is consumed and the queue is kept.
                    if (interrupting) {
                        interrupting = false;
                    } else if (!queue.isEmpty()) {
                        // Not caused by our own flush; drop the queue
                        queue.clear();
                        playbackId = -1;
                        interruptibility = Interruptibility.INTERRUPTIBLE;
                    }
                }
            }
        }

        /**
         * Send enqueued speech requests to the service until one that is
         * not interruptible has been sent
         */
        public void drainQueue() {
            while (!queue.isEmpty()) {
                QueuedUtterance utter = queue.poll();
                // enqueue re-enters the queue monitor that the caller already holds, which Java
                // monitors allow; with the state now INTERRUPTIBLE, each item goes straight to the
                // engine.
                enqueue(utter.text, false, utter.mode, utter.voice);

                // Return if we've just sent something that is not interruptible
                if (utter.mode != Interruptibility.INTERRUPTIBLE) {
                    // For example, with A INTERRUPTIBLE, B UNINTERRUPTIBLE_IN_CONTEXT and C
                    // INTERRUPTIBLE queued, A and B are sent, B's id becomes playbackId, and C
                    // waits for B to end.
                    break;
                }
            }
        }
    }

    public class UtteranceList extends LinkedList<QueuedUtterance> {
    }

    /**
     * Represents an utterance that has been enqueued for speech playback.
     */
    public class QueuedUtterance {
        public QueuedUtterance(String utter, Interruptibility mode, String voicePath) {
            text = utter;
            this.mode = mode;
            voice = voicePath;
        }
        public final String text;
        public final Interruptibility mode;
        public final String voice;
    }
}
