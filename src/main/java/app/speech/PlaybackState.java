/*
 * Holds the playback flags, last reported text position and current message that SpeechPlayer, its
 * engine callback and SpeechTask read and change.
 */
package app.speech;

import com.tallavia.ttsservice.client.TtsMessage;

import tts.client.ServiceHandle;

public class PlaybackState {
    public final ServiceHandle service;

    public boolean bufferReady;
    public boolean muted;
    public boolean active;
    public int position = 0;

    public TtsMessage message;

    public PlaybackState(ServiceHandle service) {
        this.service = service;
    }

}
