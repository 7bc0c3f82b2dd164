/*
 * Plays sound effects in place of speech for the off and documents-only speech settings, while
 * speak, stop and menu closure do nothing. A container that is a PreferenceMenuItem whose
 * preference reports isAlwaysSpoken is still voiced: for it, focus and click are delegated to the
 * speech-on strategy obtained from SpeechManager. All other clicks just play the click sound.
 */
package app.speech.verbosity;

import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.menu2.PreferenceMenuItem;
import app.support.SoundPlayer;
import tts.service.Interruptibility;

/**
 * Representation where no speeching will occur but only sound effects.
 *
 */
public class SoundOnlyStrategy implements VerbosityStrategy {

    @Override
    public void stop() {
        // no speech is running -> no action
    }

    @Override
    public void speak(String text, boolean stopPrevious, Interruptibility interruptibility) {
        // no speech is running -> no action
    }

    @Override
    public void announceValueChange(MenuItem menuItem) {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.CHANGE_VALUE);
    }

    @Override
    public void playMinMaxBeep() {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_MIN_MAX);
    }

    @Override
    public void announceMenuClosure(MenuContainer menuContainer) {
        // no speech is running -> no action
    }

    @Override
    public boolean isSpeakable(MenuContainer menuContainer) {
        // Containers of any other type are never speakable, so only preferences flagged as always
        // spoken reach the TTS path.
        if (menuContainer instanceof PreferenceMenuItem) {
            return ((PreferenceMenuItem) menuContainer).preference.isAlwaysSpoken();
        } else {
            return false;
        }
    }

    @Override
    public void playSelectSound() {
        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.SELECT);
    }

    @Override
    public void announceFocus(MenuContainer parent, MenuItem item) {
        if (isSpeakable(parent)) {
            SpeechManager.getStrategyFor("settings_speech_on").announceFocus(parent, item);
        }
    }

    @Override
    public void announceClick(MenuItem menuItem) {
        // The decision is made on the item's parent container, since isSpeakable judges containers
        // rather than items.
        if (isSpeakable(menuItem.getParent())) {
            SpeechManager.getStrategyFor("settings_speech_on").announceClick(menuItem);
        } else { // Play click sound
            SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.CLICK);
        }
    }
}
