/*
 * Drives a native speech engine and plays its audio through an Android AudioTrack, using two
 * worker threads that share fields with the caller. speak() sets playState to 1, wakes both
 * threads through their locks, records started and finished flags under a new utterance index, and
 * hands the text to nQueueText on its own thread. The write thread drains chunkQueue into the
 * AudioTrack and counts underruns. The event thread polls the playback head every 15 ms and passes
 * queued playback events to the callback once the head reaches their sample position. stop() and
 * destroy() undo this, and destroy() also sets shutdownRequested and joins both threads.
 */
package com.lorrirex.android.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioTrack;

import app.speech.engine.callbacks.SpeechCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("ALL")
public class acattsandroid implements AudioTrack.OnPlaybackPositionUpdateListener {

    @SuppressWarnings({"WeakerAccess", "unused"})
    public interface Listener {

    }

    public interface PlaybackCallback {

    }

    static {
        // Load the native library.
        System.loadLibrary("acattsandroid");
    }

    /**
     * EventThread sizes its matching window from this rate. At 22050 the window is
     * (22050*15/1000)*2 = 330*2 = 660 samples on either side of the head.
     */
    public int sampleRate = 22050;
    public Context context;
    /**
     * When true, destroy() keeps audioTrack instead of releasing it and setting it to null.
     */
    public boolean keepTrack = false;
    public Thread eventThread;
    public int reserved;
    /**
     * Head position from the previous poll. Any event at or before it counts as due even outside
     * the window, so events the 15 ms poll stepped past still fire.
     */
    public int lastPosition = 0;
    /**
     * Only the head of this queue is examined. An event of type 7 ends the current utterance and
     * advances eventIndex.
     */
    public ConcurrentLinkedQueue<PlaybackEvent> eventQueue = new ConcurrentLinkedQueue<PlaybackEvent>();
    /**
     * Dispatched separately from eventQueue, with value3 as the second callback argument and
     * value2 as the fourth.
     */
    public ConcurrentLinkedQueue<PlaybackEvent> sideEventQueue = new ConcurrentLinkedQueue<PlaybackEvent>();
    public ConcurrentLinkedQueue<SpeechChunk> chunkQueue = new ConcurrentLinkedQueue<SpeechChunk>();
    /**
     * After each chunk is written, playLock is notified if fewer than this many chunks remain.
     */
    public int queueLowWaterMark = 30;
    public PlaybackEvent currentEvent = new PlaybackEvent(0, 0, 0, 0, 0);
    /**
     * 0 means stopped and 1 means playing. The caller writes it, and both threads read it to
     * decide whether to wait or work.
     */
    public volatile int playState = 0;
    public PlaybackCallback callback;
    public Listener listener;
    /**
     * Keyed by the utterance index that speak() returns. The event thread unboxes these values
     * with get(), so an entry must exist for every index below utteranceCount.
     */
    public Map<Integer, Boolean> startedFlags;
    public Map<Integer, Boolean> finishedFlags;
    public AudioTrack audioTrack;
    public int channels = 1;
    /**
     * 0 means no start has been reported yet for the current utterance. It is set to 1 on the
     * first start and then follows the sample position of each dispatched event. It goes back to 0
     * at each end event.
     */
    public int stopPosition = 0;
    public Thread writeThread;
    /**
     * Index of the utterance whose events are being dispatched. It goes up by one for each type 7
     * event.
     */
    public int eventIndex = 0;
    public int utteranceCount = 0;
    /**
     * The threads wait on writeLock and eventLock while stopped. playLock is notified on stop and
     * when the chunk queue runs low.
     */
    public Object playLock, writeLock, eventLock;
    public int voiceCount = 0;
    /**
     * Static, so shared by every instance. voiceFiles and voiceSpeakers are filled together, so
     * the same index refers to the same voice in both.
     */
    public static ArrayList<String> voiceFiles = new ArrayList<>();
    public static ArrayList<String> voiceSpeakers = new ArrayList<>();
    /**
     * Frames from the last write that the AudioTrack did not accept.
     */
    public int pendingFrames = 0;
    public int lastHeadPosition = 0;
    /**
     * Added to the reported head position so event positions stay aligned after underruns.
     */
    public int underrunFrames = 0;
    public boolean shutdownRequested = false;
    /**
     * On any uncaught throwable in a worker thread, both threads are interrupted and replaced by
     * new instances with this same handler. Both fields must be non-null when this runs.
     */
    public Thread.UncaughtExceptionHandler threadErrorHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread th, Throwable ex) {
            logMessage("UncaughtExceptionHandler : " + ex.getMessage() + "-" + ex);

            // Restart eventThread
            eventThread.interrupt();
            eventThread = new EventThread();
            eventThread.setUncaughtExceptionHandler(threadErrorHandler);
            eventThread.start();

            // Restart writeThread
            writeThread.interrupt();
            writeThread = new WriteThread();
            writeThread.setUncaughtExceptionHandler(threadErrorHandler);
            writeThread.start();
        }
    };

    @SuppressLint("UseSparseArrays")
    @SuppressWarnings("WeakerAccess")
    public acattsandroid(Context applicationcontext, PlaybackCallback cb, Listener listen) {

        context = applicationcontext;

        // Register native callbacks.
        nInitCallbacks();

        // The listen argument is not stored. listener stays null, and stop() only sends its end
        // events while listener is null.
        callback = cb;
        listener = null;

        new HashMap<>();
        startedFlags = new HashMap<>();
        finishedFlags = new HashMap<>();
        audioTrack = null;

        keepTrack = false;

        // Both threads wait and notify on these objects, so they must exist before either thread
        // runs.
        playLock = new Object();
        writeLock = new Object();
        eventLock = new Object();
    }

    // Diagnostic messages are discarded.
    private void logMessage(String message) {
    }

    // Always reports 0.
    private int getIdleState() {
        return 0;
    }

    @SuppressWarnings("WeakerAccess")
    public int stop() {
        // Cleared first so both threads stop writing and dispatching, since each checks for
        // playState 1.
        playState = 0;

        if (audioTrack != null)
            flushAudioTrack();

        synchronized (playLock) {
            playLock.notify();
        }

        // Stop native rendering.
        nStop();

        // Short pause after stopping the native engine.
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }

        // Each utterance that started but did not finish gets an event 7 with its index, so the
        // caller sees an end for interrupted speech before reset() clears the flags.
        for (int i = 0; i < utteranceCount; i++) {
            if ((callback != null) && (listener == null) && startedFlags.get(i) && !finishedFlags.get(i)) {
                ((SpeechCallback) callback).onEvent(7L, i, 0, 0, 0);
            }
        }

        reset();

        return 0;
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {

    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {

    }

    public final void flushAudioTrack() {
        if (audioTrack == null) {
            return;
        }
        // An uninitialized track cannot be paused or stopped, so it is left untouched.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            return;
        }

        try {
            // flush() discards unplayed data once the track is stopped. An IllegalStateException
            // from this sequence is printed and swallowed.
            audioTrack.pause();
            audioTrack.stop();
            audioTrack.flush();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public int speak(final String text) {
        playState = 1;

        if (audioTrack != null) {
            audioTrack.play();
        }

        // Wakes the write thread and the event thread if they are waiting in the stopped state.
        synchronized (writeLock) {
            writeLock.notify();
        }

        synchronized (eventLock) {
            eventLock.notify();
        }

        // Insert text into native tts queue.
        startedFlags.put(utteranceCount, false);
        finishedFlags.put(utteranceCount, false);
        // Example: with two utterances already queued, the count goes from 2 to 3 and speak
        // returns 2, the same index the event thread later reaches as eventIndex.
        utteranceCount++;
        // The native queue call runs on a new thread, so speak returns without waiting for it.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                nQueueText(text);
            }
        });
        th.start();

        return utteranceCount - 1;
    }

    /**
     * Clears counters, flags and all three queues, but leaves audioTrack and the threads alone.
     * utteranceCount returns to 0, so utterance indices start again from 0.
     */
    public final void reset() {
        playState = 0;

        pendingFrames = 0;
        lastHeadPosition = 0;
        underrunFrames = 0;
        stopPosition = 0;
        eventIndex = 0;
        utteranceCount = 0;
        eventQueue.clear();
        chunkQueue.clear();
        sideEventQueue.clear();
        startedFlags.clear();
        finishedFlags.clear();
    }

    public class SpeechChunk {
    }

    public class PlaybackEvent {
        public long eventType;
        public long value1;
        public long value2;
        public long samplePosition;
        public long value3;

        /**
         * uid is stored in value1 and idx in value3. The event thread passes them to the callback
         * in different argument positions for the two queues.
         */
        public PlaybackEvent(int type, long uid, long value, long samplePos, long idx) {
            this.eventType = type;
            this.value1 = uid;
            this.value2 = value;
            this.samplePosition = samplePos;
            this.value3 = idx;
        }
    }

    public class EventThread extends Thread {
        public void run() {

            double pollRange = ((sampleRate * 15 / 1000) * 2);

            while (true) {
                try {
                    if ((playState == 0) || (getIdleState() == 1)) {
                        synchronized (eventLock) {
                            // Checking the flag inside the lock keeps the thread from blocking
                            // after destroy() has set it and sent its notify.
                            if (!shutdownRequested) eventLock.wait();
                        }
                    }

                    if (audioTrack != null) {
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            // Real frames played plus frames lost to underruns, on the same scale
                            // as the events' sample positions.
                            int currentHeadPosition = audioTrack.getPlaybackHeadPosition() + underrunFrames;

                            if ((eventQueue.size() > 0) && (playState == 1)) {
                                currentEvent = eventQueue.peek();

                                // An event is due within ±pollRange of the head, or once the head
                                // has passed it. Example: head 10000 and window 660 make an event
                                // at 10500 due. An event at 10700 waits unless it is at or before
                                // lastPosition.
                                if ((currentEvent.samplePosition <= currentHeadPosition + pollRange) && (currentEvent.samplePosition >= currentHeadPosition - pollRange)

                                        ||

                                        (currentEvent.samplePosition <= lastPosition)) {

                                    // Reports the start of utterance eventIndex once, through
                                    // callback event 6 and startedFlags, when its first due event
                                    // arrives.
                                    if (((int) currentEvent.samplePosition <= stopPosition) || (stopPosition == 0)) {
                                        if ((callback != null) && !startedFlags.get(eventIndex)) {
                                            ((SpeechCallback) callback).onEvent(6L, eventIndex, 0, 0, 0);
                                        }

                                        startedFlags.put(eventIndex, true);

                                        if (stopPosition == 0) {
                                            stopPosition = 1;
                                        } else {
                                            stopPosition = (int) currentEvent.samplePosition;
                                        }
                                    }

                                    // A type 7 event ends the utterance. Its end callback is
                                    // skipped if stop() already reported it.
                                    if (currentEvent.eventType == 7L) {
                                        if (callback != null) {
                                            if (!finishedFlags.get(eventIndex)) {
                                                ((SpeechCallback) callback).onEvent(currentEvent.eventType, currentEvent.value1, currentEvent.samplePosition, 0, 0);
                                            }
                                        }
                                        finishedFlags.put(eventIndex, true);
                                        eventIndex++;
                                        stopPosition = 0;
                                        // Zeroing the position makes the check after removal skip
                                        // updating stopPosition, so it stays 0 for the next
                                        // utterance's start.
                                        currentEvent.samplePosition = 0;

                                        // When every queued utterance has ended, playState returns
                                        // to 0 and both threads go back to waiting.
                                        if (utteranceCount - eventIndex == 0) {
                                            playState = 0;
                                        }
                                    } else {
                                        if (callback != null) {
                                            ((SpeechCallback) callback).onEvent(currentEvent.eventType, currentEvent.value1, currentEvent.value2, currentEvent.samplePosition, 0);
                                        }

                                    }
                                    // Removed only after dispatch, so an event that is not yet due
                                    // stays at the head for the next poll.
                                    eventQueue.remove();

                                    if (currentEvent.samplePosition != 0) {
                                        stopPosition = (int) currentEvent.samplePosition;
                                    }
                                }
                            }

                            if ((sideEventQueue.size() > 0) && (playState == 1)) {
                                currentEvent = sideEventQueue.peek();

                                if ((currentEvent.samplePosition <= currentHeadPosition + pollRange) && (currentEvent.samplePosition >= currentHeadPosition - pollRange)
                                        || (currentEvent.samplePosition <= lastPosition)) {

                                    if (callback != null) {
                                        ((SpeechCallback) callback).onEvent(currentEvent.eventType, currentEvent.value3, currentEvent.samplePosition, currentEvent.value2, 0);
                                    }

                                    sideEventQueue.remove();
                                }
                            }
                            // Recorded even when nothing was due, so the next poll can catch
                            // events that fall between polls.
                            lastPosition = currentHeadPosition;
                        }

                        // The 15 ms pause matches the 15 ms used to size pollRange.
                        Thread.sleep(15);
                    }
                } catch (InterruptedException e) {
                    logMessage("eventthreadclass : InterruptedException : " + e.getMessage());
                } catch (NoSuchElementException e) {
                    logMessage("eventthreadclass : NoSuchElementException : " + e.getMessage());
                } catch (NullPointerException e) {
                    logMessage("eventthreadclass : NullPointerException : " + e.getMessage());
                }

                // shutdown called
                if (shutdownRequested) {
                    // Interrupts and the caught runtime exceptions restart the loop. Only the
                    // shutdown flag ends it.
                    break;
                }
            }
            logMessage("eventthreadclass : exited");
        }
    }

    public class WriteThread extends Thread {
        public void run() {
            while (true) {
                try {
                    // The thread waits only while stopped. In any other state it loops without
                    // blocking.
                    if (playState != 0) {
                        // Not stopped: go on without waiting.
                    } else {
                        synchronized (writeLock) {
                            if (!shutdownRequested) writeLock.wait();
                        }
                    }

                    if (
                            (chunkQueue != null) &&
                                    (audioTrack != null)
                            ) {
                        if ((chunkQueue.size() > 0) && (playState == 1)) {
                            if (chunkQueue.peek() != null) {
                                short[] samples = null;

                                long size = 0;

                                int writen = audioTrack.write(samples, 0, (int) size);

                                // Check underruns
                                if (audioTrack != null) {
                                    // Expected head = previous head + frames left pending + frames
                                    // just written. Example: 1000 + 200 + 300 = 1500. Any other
                                    // reading adds the 200 pending frames to underrunFrames.
                                    if (lastHeadPosition + pendingFrames + writen != audioTrack.getPlaybackHeadPosition()) {
                                        underrunFrames += pendingFrames;
                                    }

                                    pendingFrames = (int) (size - writen);
                                    lastHeadPosition = audioTrack.getPlaybackHeadPosition();
                                }

                                chunkQueue.remove();

                                // Falling below the low-water mark notifies playLock.
                                if (chunkQueue.size() < queueLowWaterMark) {
                                    synchronized (playLock) {
                                        playLock.notify();
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    logMessage(e.getMessage());
                } catch (NoSuchElementException e) {
                    logMessage(e.getMessage());
                } catch (NullPointerException e) {
                    logMessage(e.getMessage());
                }

                // shutdown called
                if (shutdownRequested) {
                    // The loop ends only after destroy() has set the flag and woken this thread.
                    break;
                }
            }
        }
    }

    // Scan a directory tree for voice .ini files and record them with their speakers
    @SuppressWarnings("WeakerAccess")
    public void scanVoiceFiles(File f) {
        // Walks the tree recursively. A directory whose listing fails (list() returns null) is
        // skipped.
        if (f.isDirectory()) {
            String[] children = f.list();
            if (children == null) {
                return;
            }
            for (int i = 0; i < children.length; i++) {
                scanVoiceFiles(new File(f, children[i]));
            }
        } else {
            // It's a file - check if it looks like a voice file.
            if (f.getAbsolutePath().contains(".ini")) {
                // Matches any path that contains ".ini" anywhere, not only at the end.
                String filePath = f.getAbsolutePath();
                // voiceCount belongs to the instance, while the lists are static, so the count can
                // differ from the list sizes when there is more than one instance.
                voiceCount++;
                voiceFiles.add(filePath);

                // The speaker is added even when empty or null, so voiceSpeakers stays
                // index-aligned with voiceFiles.
                String speaker = nGetVoiceInfo(filePath, "speaker");
                voiceSpeakers.add(speaker);
            }
        }
    }

    @SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    public int destroy() {
        // stop() runs first so interrupted utterances get their end events before the native
        // engine shuts down.
        stop();
        playState = 0;

        if (audioTrack != null) {
            flushAudioTrack();
        }

        synchronized (playLock) {
            playLock.notify();
        }

        // Shut down the native engine.
        nShutdown();

        // The track is released and set to null only when keepTrack is false.
        if ((audioTrack != null) && !keepTrack) {
            audioTrack.release();
            audioTrack = null;
        }

        // Reset all state variables.
        reset();

        // The flag is set before the notifies, so each woken thread sees it and leaves its loop.
        shutdownRequested = true;
        synchronized (writeLock) {
            writeLock.notify();
        }
        synchronized (eventLock) {
            eventLock.notify();
        }

        // Waits for both threads to finish. An interrupt during the join is ignored, and the
        // thread fields are still set to null.
        try {
            if (eventThread != null) eventThread.join();
            if (writeThread != null) writeThread.join();
        } catch (InterruptedException e) {
        }
        eventThread = null;
        writeThread = null;

        // Cleared only after the joins, so threads started later do not exit at once.
        shutdownRequested = false;

        return 0;
    }

    // native methods

    public final native String nGetVersion();

    /**
     * Implemented by the native library that the static block loads.
     */
    public final native int nGetVoiceList(String[] voices);

    @SuppressWarnings("JniMissingFunction")
    public final native String nGetVoiceInfo(String voice, String field);

    @SuppressWarnings("JniMissingFunction")
    public final native int nInitCallbacks();

    @SuppressWarnings("JniMissingFunction")
    public final native int nSetLicense(long p1, long p2, String p3);

    @SuppressWarnings("JniMissingFunction")
    public final native int nGetAudioBufferSize();

    @SuppressWarnings("JniMissingFunction")
    public final native int nLoadVoice(String authPath, String voice);

    @SuppressWarnings("JniMissingFunction")
    public final native int nQueueText(String text);

    @SuppressWarnings("JniMissingFunction")
    public final native int nStop();

    @SuppressWarnings("JniMissingFunction")
    public final native int nShutdown();

    @SuppressWarnings("JniMissingFunction")
    public final native int nSetSpeechRate(float rate);


}
