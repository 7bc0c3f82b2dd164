package tts.client;

/**
 * TTS client that sends messages to a service.
 *
 * @see TtsServiceClient
 */
public interface TtsClientApi extends TtsApi { /* no specific functionality */ }
