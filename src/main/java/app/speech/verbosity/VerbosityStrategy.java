package app.speech.verbosity;

import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import tts.service.Interruptibility;

/**
 * Interface representing the type of vocal content (and colloquialism) that the application may
 * use to interact with users. The selected strategy must be based on the current speech properties
 * (obtained with {@link app.preferences.SettingsManager}).
 *
 */
public interface VerbosityStrategy {
    /**
     * Stop speeching.
     */
    void stop();

    /**
     * Allow to speak a given string with given attributes.
     *
     * @param text          the text to speak
     * @param stopPrevious  {@code true} to stop previous words
     * @param interruptibility interruptibility of the message
     */
    void speak(final String text, boolean stopPrevious, Interruptibility interruptibility);

    /**
     * Announce the new value of a menu item.
     *
     * @param menuItem the menu item from which the value changed
     */
    void announceValueChange(MenuItem menuItem);

    /**
     * Make a beep indicating that the minimum or the maximum value has been reached in the context
     * of incrementing a value.
     */
    void playMinMaxBeep();

    /**
     * Speak the ending message announcing the ending of a container.
     * <p/>
     * <p>Won't speak anything if this strategy does not support speeching or if called with a
     * container of type {@link app.menu2.MenuType#MENU_NO_ARROW}</p>
     *
     * @param menuContainer the ending container
     */
    void announceMenuClosure(MenuContainer menuContainer);

    /**
     * To check if the vocal description is on for the given container.
     *
     * @param menuContainer the parent container of the menu item
     * @return {@code true} if the vocal description is on
     */
    boolean isSpeakable(MenuContainer menuContainer);

    /**
     * To play the select sound.
     */
    void playSelectSound();

    /**
     * Announce an attached menu
     *
     * @param parent the parent container
     * @param item   the announced menu item
     */
    void announceFocus(MenuContainer parent, MenuItem item);

    /**
     * Announce a clicked menu item
     *
     * @param menuItem the clicked menu item
     */
    void announceClick(MenuItem menuItem);

}
