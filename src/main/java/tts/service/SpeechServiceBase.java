package tts.service;

import app.tts.ipc.TtsServiceBinder;
import com.tallavia.ttsservice.service.TtsService;

/**
 * Binder base that keeps the engine service it was created for.
 */
public class SpeechServiceBase extends TtsServiceBinder {

    public final TtsService service;

    public SpeechServiceBase(TtsService service) {
        this.service = service;
    }
}
