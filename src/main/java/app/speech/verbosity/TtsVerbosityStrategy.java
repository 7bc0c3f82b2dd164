/*
 * Voices menus through a TTS client shared with SpeechManager. It flushes the client to stop and
 * passes it to menu items and containers so they speak themselves. Value changes play a sound and
 * then, for visible items, speak either the whole item or only its title, depending on whether the
 * remote service reports ready. Menu closure flushes and speaks the closure phrase as
 * uninterruptible, except for MENU_NO_ARROW containers; every container counts as speakable and no
 * select sound is played.
 */
package app.speech.verbosity;

import android.os.RemoteException;

import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.support.SoundPlayer;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import app.tts.ipc.VerbosityService;
import tts.client.TtsClientApi;
import tts.client.TtsServiceClient;
import tts.service.Interruptibility;

/**
 * Verbosity strategy that speaks through the TTS service.
 *
 */
public class TtsVerbosityStrategy implements VerbosityStrategy {
    public final TtsClientApi ttsClient;

    public TtsVerbosityStrategy(TtsClientApi ttsClient) {
        this.ttsClient = ttsClient;
    }

    @Override
    public void stop() {
        ttsClient.flush();
    }

    @Override
    public void speak(String text, boolean stopPrevious, Interruptibility interruptibility) {
        ttsClient.speak(text, stopPrevious, interruptibility);
    }

    @Override
    public void announceValueChange(MenuItem menuItem) {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.CHANGE_VALUE);
        if (menuItem.isVisible()) {
            // Defaults to true, so when the service field is still null or the remote call throws,
            // the full announcement is attempted.
            boolean isServiceReady = true;
            // The cast expects the TtsServiceClient that SpeechManager creates; a client of any
            // other TtsClientApi type would throw ClassCastException here.
            VerbosityService service = ((TtsServiceClient) ttsClient).service;
            if (service != null) {
                try {
                    isServiceReady = service.isReady();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (isServiceReady) {
                announceClick(menuItem);
            } else {
                // While the service is not ready, only the item's title is spoken.
                menuItem.speakTitle(ttsClient, true);
            }
        }
    }

    @Override
    public void playMinMaxBeep() {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_MIN_MAX);
    }

    @Override
    public void announceMenuClosure(MenuContainer menuContainer) {
        if (menuContainer.getType() != MenuType.MENU_NO_ARROW) {
            // Flushes first so any queued speech is dropped before the closure phrase, which is
            // also spoken with stopPrevious set.
            ttsClient.flush();
            ttsClient.speak(CommonApplication.resourceHelper.getLocalized(R.string.settings_announce_menu_closure).display,
                        true, Interruptibility.UNINTERRUPTIBLE);
        }
    }

    @Override
    public boolean isSpeakable(MenuContainer menuContainer) {
        // Speech is always turned ON
        return true;
    }

    @Override
    public void playSelectSound() {
        // When speech is ON, the sound is not played
    }

    @Override
    public void announceFocus(MenuContainer parent, MenuItem item) {
        // A null parent is ignored, so nothing is announced.
        if (parent != null) {
            parent.attach(ttsClient, parent, item);
        }
    }

    @Override
    public void announceClick(MenuItem menuItem) {
        if (menuItem != null) {
            menuItem.speak(ttsClient, true);
        }
    }
}
