/*
 * Routes verbosity requests to the Android accessibility framework instead of a speech engine.
 * Text from speak, value changes and menu closure goes out as an announcement event through
 * postAccessibilityEvent, while sound effects are played directly through SoundPlayer. Focus
 * announcements are handed to the parent container together with the inner BufferingSpeaker, which
 * collects spoken text instead of sounding it. Stop, select sound and click do nothing here.
 */
package app.speech.verbosity;

import android.view.accessibility.AccessibilityEvent;

import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.support.SoundPlayer;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import tts.client.TtsApi;
import tts.service.Interruptibility;

/**
 * Verbosity strategy that post {@link AccessibilityEvent}.
 *
 */
public class AccessibilityEventStrategy implements VerbosityStrategy {

    public BufferingSpeaker bufferingSpeaker = new BufferingSpeaker();

    @Override
    public void stop() {
        // cannot stop accessibility events
    }

    @Override
    public void speak(String text, boolean stopPrevious, Interruptibility interruptibility) {
        // Strips inline markers of the form backslash, "RmS=", one digit, backslash
        // (TextChangeSpeaker wraps capital letters in them), so they are not announced as literal
        // text.
        postAccessibilityEvent(text.replaceAll("\\\\RmS=\\d\\\\", ""));
    }

    @Override
    public void announceValueChange(MenuItem menuItem) {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.CHANGE_VALUE);
        postAccessibilityEvent(menuItem.getContentDescription());
    }

    @Override
    public void playMinMaxBeep() {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_MIN_MAX);
    }

    @Override
    public void announceMenuClosure(MenuContainer menuContainer) {
        postAccessibilityEvent(CommonApplication.resourceHelper.getLocalized(R.string.settings_announce_menu_closure).display);
    }

    @Override
    public boolean isSpeakable(MenuContainer menuContainer) {
        // Fake implementation
        return false;
    }

    @Override
    public void playSelectSound() {
        // Fake implementation
    }

    /**
     * The shared bufferingSpeaker is passed in the place where TtsVerbosityStrategy passes its TTS
     * client, so speech requested through it is appended to its text field rather than posted.
     */
    @Override
    public void announceFocus(MenuContainer parent, MenuItem item) {
        // attach the buffering object to the parent
        parent.attach(bufferingSpeaker, parent, item);
    }

    public final void postAccessibilityEvent(String text) {
        // The event is filled as TYPE_ANNOUNCEMENT, with this class and the app package as its
        // source and the text as its only entry, then sent through the application's accessibility
        // manager.
        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(AccessibilityEventStrategy.class.getName());
        event.setPackageName(CommonApplication.context.getPackageName());
        event.getText().add(text);
        CommonApplication.accessibilityManager.sendAccessibilityEvent(event);
    }

    @Override
    public void announceClick(MenuItem menuItem) {
        // Fake implementation
    }

    /**
     * Appends each spoken text plus ", " to text, with RmS markers removed. The text starts empty
     * and is never cleared here; for example, speak("A") then speak("B") leaves "A, B, ".
     */
    public class BufferingSpeaker implements TtsApi {

        public String text;

        {
            this.text = "";
        }

        @Override
        public void speak(String text, boolean stopPrevious, Interruptibility interruptibility) {
            this.text += (text + ", ").replaceAll("\\\\RmS=\\d\\\\", "");
        }

        @Override
        public void flush() {
            // Stop accessibilityEvents is not possible -> do nothing
        }
    }
}
