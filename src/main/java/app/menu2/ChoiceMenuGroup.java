/*
 * Builds a submenu holding one or two ActionMenuItem options under its own heading. Both options
 * use NO_OP_ACTION, so activating either runs its handler but reports false. When a second option
 * exists, the group sets enabled to false and orders the two children by op1First.
 */
package app.menu2;

import app.menu.MenuNavigator;
import app.speech.verbosity.LocalizedString;
import com.tallavia.prodigi.common.application.CommonApplication;

public class ChoiceMenuGroup extends SubmenuItem {

    public LocalizedString heading;

    public ActionMenuItem firstOption;

    public ActionMenuItem secondOption;

    public ChoiceMenuGroup(int titleResId, int headingResId, int op1, Integer op2, boolean op1First) {
        // Resolves the heading resource, then defers to the LocalizedString constructor.
        this(titleResId, CommonApplication.resourceHelper
                .getLocalized(headingResId), op1, op2, op1First);
    }

    public ChoiceMenuGroup(int titleResId, LocalizedString heading, int op1, Integer op2, boolean op1First) {
        super(titleResId);
        this.heading = heading;

        firstOption = new ActionMenuItem(op1, MenuNavigator.NO_OP_ACTION);
        // A null op2 yields a single child, and enabled is left as SubmenuItem set it.
        if (op2 == null){
            this.addChild(firstOption);
        } else {
            secondOption = new ActionMenuItem(op2, MenuNavigator.NO_OP_ACTION);
            this.enabled = false;
            if (op1First) {
                this.addChild(firstOption);
                this.addChild(secondOption);
            } else {
                this.addChild(secondOption);
                this.addChild(firstOption);
            }
        }

    }

    @Override
    public LocalizedString getHeading() {
        return heading;
    }
}
