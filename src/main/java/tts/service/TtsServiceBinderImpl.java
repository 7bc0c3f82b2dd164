package tts.service;

import app.tts.ipc.TtsServiceBinder;
import com.tallavia.ttsservice.service.TtsService;

/**
 * TtsServiceBinder that keeps the engine service it was created for.
 */
public class TtsServiceBinderImpl extends TtsServiceBinder {

    public final TtsService service;

    /**
     * There is no null check: the service is kept as given.
     */
    public TtsServiceBinderImpl(TtsService service) {
        this.service = service;
    }
}
