/*
 * Builds a submenu holding exactly one ActionMenuItem and sets enabled to false.
 */
package app.menu2;

import app.menu.MenuNavigator;
import app.speech.verbosity.LocalizedString;

public class SingleActionGroup extends SubmenuItem {

    public final ActionMenuItem actionItem;

    public SingleActionGroup(int titleStringResId, int actionStringResId) {
        super(titleStringResId);
        // This option uses NO_OP_ACTION, so activating it reports false.
        actionItem = new ActionMenuItem(actionStringResId, MenuNavigator.NO_OP_ACTION);
        this.enabled = false;
        this.addChild(actionItem);
    }

    public SingleActionGroup(LocalizedString title, int actionStringResId) {
        super(title);
        // This option keeps ANCHOR_ACTION, so activating it reports true.
        actionItem = new ActionMenuItem(actionStringResId);
        this.enabled = false;
        this.addChild(actionItem);
    }

}
