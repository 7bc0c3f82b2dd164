/*
 * Speaks what the user just typed or deleted in a text field, acting as a TextWatcher.
 * beforeTextChanged snapshots the text before the first change of a burst and cancels any pending
 * announcement. onTextChanged schedules a comparison of that snapshot with the current text 50 ms
 * later on the handler. The differing segment is found by trimming the common prefix and suffix,
 * mapped to a word for a space, a newline or a capital letter, and spoken through the current
 * strategy; the snapshot is then cleared. Nothing is scheduled while touch exploration is enabled.
 */
package app.speech.verbosity;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import tts.service.Interruptibility;

/**
 * Class that allows to speak the keys entered in an EditText.
 *
 */
public class TextChangeSpeaker implements TextWatcher {
    public static final String TAG = TextChangeSpeaker.class.getName();

    // To save the text before the change.
    public CharSequence previousText = null;

    // Handler to execute the Runnable that speaks a key entered.
    public Handler handler = new Handler();

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the first snapshot is kept, so several edits within the delay are announced as one
        // combined difference against the text before the burst.
        if (previousText == null) {
            previousText = s.toString();
        }
        // Cancels the pending runnable, so only the last change of a burst triggers speech.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // No action when touch exploration is enabled.
        if (!CommonApplication.isTouchExplorationEnabled()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // s is read when the runnable runs, not when the change happened; if the text
                    // ends up identical to the snapshot, nothing is spoken.
                    if (!s.toString().equals(previousText)) {
                        // Find the changed part between the previous and the current text.
                        String previous = previousText.toString();
                        String current = s.toString();
                        int diff = Math.abs(previous.length() - current.length());
                        int minCommon = Math.min(current.length(), previous.length());

                        int start = 0;
                        // start ends as the length of the common prefix, bounded by the shorter
                        // text.
                        for (; start < minCommon && previous.charAt(start) == current.charAt(start); start++) {
                        }

                        int end = 1;
                        for (; minCommon - end >= start && previous.charAt(previous.length() - end) == current.charAt(current.length() - end); end++) {
                        }
                        // The suffix loop leaves end one past the number of matching trailing
                        // characters, and this turns it into an exclusive end index in current.
                        // For "abc" to "abXc": start is 2, the loop stops at end 2, and end
                        // becomes 4 - 2 + 1 = 3.
                        end = current.length() - end + 1;

                        if (current.length() < previous.length()) {
                            // For deletions at the end or in the middle, start meets end: for
                            // "abc" to "ac", start is 1 and end is 1, so the delete phrase is
                            // spoken instead of text.
                            if (start >= end || current.length() == 0) {
                                current = CommonApplication.resourceHelper.getLocalized(R.string.settings_delete_sub_cat).display;
                            } else if (current.length() < diff) {
                                // Do nothing
                            } else {
                                // If the remaining text is shorter than the number of removed
                                // characters, it is spoken whole; otherwise the replaced segment
                                // between start and end is spoken.
                                current = current.substring(start, end);
                            }
                        } else {
                            // For insertions, end is widened to at least start + diff so the whole
                            // inserted run is spoken. For "ab" to "aXYZb": start is 1, end is 4
                            // and diff is 3, giving "XYZ".
                            current = current.substring(start, end < start + diff ? start + diff : end);
                        }

                        /* Translate some character into a meaningful word */
                        ProdigiResources res = CommonApplication.resourceHelper;
                        // A space and a newline are replaced by their spoken names from resources.
                        if (current.equals(String.valueOf(' '))) {
                            current = res.getPlainString(R.string.vocal_keyboard_space);
                        } else if (current.equals(String.valueOf('\n'))) {
                            current = res.getPlainString(R.string.vocal_keyboard_new_line);
                        } else if (current.length() == 1) {
                            char c = current.charAt(0);
                            if (Character.isAlphabetic(c) && Character.isUpperCase(c)) {
                                // A single uppercase letter is wrapped in \RmS=1\ and \RmS=0\
                                // markers and inserted into the capital phrase;
                                // AccessibilityEventStrategy strips these markers again.
                                current = res.getString(R.string.vocal_keyboard_capital,
                                        "\\RmS=1\\" + current + "\\RmS=0\\");
                            }
                        }

                        // Speak the key entered.
                        SpeechManager.getStrategy().speak(current, true,
                                Interruptibility.INTERRUPTIBLE);
                    }
                    // Reset previous state
                    previousText = null;
                }
            }, 50);
        }
    }
}
