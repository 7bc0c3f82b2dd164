/*
 * Empty TtsCallbacks implementation that SpeechManager passes when it creates the TTS service
 * client.
 */
package app.speech.verbosity;

import tts.client.TtsServiceClient;

public class DefaultTtsCallbacks implements TtsServiceClient.TtsCallbacks {

}
