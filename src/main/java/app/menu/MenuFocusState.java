/*
 * Shares the navigator and the last accessibility-focused list position, with -1 meaning none yet.
 */
package app.menu;

public class MenuFocusState {
    public final MenuNavigator controller;
    public int focusedPosition;

    public MenuFocusState(MenuNavigator navigator) {
        this.focusedPosition = -1;
        this.controller = navigator;
    }
}
