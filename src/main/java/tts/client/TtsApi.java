package tts.client;

import tts.service.Interruptibility;

/**
 * Methods shared between a TTS engine and a TTS service.
 *
 */
public interface TtsApi {
    /**
     * Stops the current speech, and clears the queue.
     */
    void flush();

    /**
     * Speaks a piece of text.
     *
     * @param text         Text to speak.
     * @param clearQueue   If true, the queue will be cleared before speaking the text.
     * @param interruptibility See {@link Interruptibility}.
     */
    void speak(String text, boolean clearQueue, Interruptibility interruptibility);
}
