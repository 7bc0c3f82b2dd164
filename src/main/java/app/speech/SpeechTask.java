package app.speech;

import android.util.Log;

import com.tallavia.ttsservice.client.TtsMessage;

import java.util.Objects;

import app.util.text.builder.TextBuilder;

/**
 * Applies a speech rate. While engine.playState is 1 and playback has started, it restarts the current
 * message from the last reported position; otherwise it only sets the rate.
 */
public class SpeechTask implements Runnable {
    public final SpeechPlayer player;
    public final int rate;

    public SpeechTask(SpeechPlayer player, int rate) {
        this.player = player;
        this.rate = rate;
    }

    @Override
    public void run() {
        if (player.engine.playState == 1 && player.started) {
            player.started = false;
            player.state.message.setRate(rate);
            // Position 5 gives priorPosition 4, and the loop below builds 5 spaces that cover
            // characters 0..4. Position 0 gives -1, which blanks nothing.
            int priorPosition = player.state.position - 1;
            TtsMessage message = player.state.message;
            Objects.requireNonNull(message);
            // blank out the part already spoken so positions stay aligned
            String spaces = "";
            for (int k = 0; k <= priorPosition; k++)
                spaces = TextBuilder.concat(spaces, " ");
            StringBuilder textBuilder = new StringBuilder(message.messageText);
            textBuilder.replace(0, priorPosition + 1, spaces);
            message.messageText = textBuilder.toString();
            // Muting makes the stop event from stopPlayback skip onDone and leave the message in
            // place, so it can be respoken.
            player.state.muted = true;
            if (player.state.message != null) {
                String text = player.buildUtterance(player.state.message);
                Log.i(SpeechPlayer.TAG, TextBuilder.start("Speaking -> [").append(text.length()).append("]: ").append(text).toString());
                player.fadeOut();
                player.stopPlayback();
                player.waitBriefly();
                player.engine.speak(text);
            }
        } else {
            player.engine.nSetSpeechRate(rate);
        }
    }

}
