/*
 * Implemented by the list view group that MenuAdapter casts its parent to, supplying the row touch
 * listener.
 */
package app.menu;

public interface MenuTouchProvider {
    MenuTouchListener getTouchListener();
}
