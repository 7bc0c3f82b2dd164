/*
 * A menu row that runs an optional ItemAction handler when activated. It has no subtitle, no check
 * state and no toggle behaviour, and its activate result depends only on the configured action.
 */
package app.menu2;

import android.util.Log;

import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.speech.verbosity.LocalizedString;

public class ActionMenuItem extends BaseMenuItem {

    /**
     * Optional callback. It may stay null, in which case activation only logs a warning.
     */
    public ItemAction handler;

    public ActionMenuItem(int titleResId) {
        super(titleResId, MenuNavigator.ANCHOR_ACTION);
    }

    public ActionMenuItem(int titleResId, MenuItemAction action) {
        super(titleResId, action);
    }

    public ActionMenuItem(LocalizedString title) {
        super(title, MenuNavigator.ANCHOR_ACTION);
    }

    @Override
    public boolean activate(boolean toNext) {
        if (handler == null) {
            Log.w("ActionItem", "onNext -> no action defined");
        } else {
            handler.run();
        }
        // The result is true unless the action is NO_OP_ACTION. Items built with ANCHOR_ACTION
        // report true. Items built with NO_OP_ACTION report false even after the handler has run.
        return !getAction().equals(MenuNavigator.NO_OP_ACTION);
    }

    @Override
    public boolean toggle(boolean cw) {
         return false;
    }

    @Override
    public MenuType getType() {
        return MenuType.ACTION_ITEM;
    }


    @Override
    public LocalizedString getCurrentTitle() {
        return LocalizedString.EMPTY;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

}
