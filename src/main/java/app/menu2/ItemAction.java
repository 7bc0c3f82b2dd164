/*
 * A callback run by ActionMenuItem.activate when set as its handler.
 */
package app.menu2;

public interface ItemAction {

    void run();
}
