/*
 * A menu item for the setting at index 0 of the shared ImageProcessingManager. Its title,
 * description, enabled state and stepping all come from that manager through
 * SettingsManager.getDataProvider(). Its menu action ends the current CommonActivity with a result
 * code. All instances count as equal and share one hash code.
 */
package app.preferences;

import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.menu2.BaseMenuItem;
import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.application.CommonActivity;

public class ProcessingSettingItem extends BaseMenuItem {

    public static final MenuItemAction ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator menu, MenuItem src, int pos) {
            // Acts on the static current CommonActivity, not on the menu or item passed in.
            CommonActivity a = CommonActivity.instance;
            // Close the activity with result code 7
            a.setResult(7);
            a.finish();
        }
    };

    public ProcessingSettingItem(PrefsRegistry r) {
        // Registers only when the key is free, so the first instance keeps
        // "processingSettingPref".
        if(!r.items.containsKey("processingSettingPref")) {
            r.items.put("processingSettingPref", this);
        }
        action = ACTION;
    }

    @Override
    public boolean activate(boolean cycle) {
        // activate and toggle differ only in applyState's second argument: true here, false in
        // toggle. Both target index 0 and pass cycle through.
        return SettingsManager.getInstance().getDataProvider().applyState(0,true, cycle);
    }

    /**
     * Any ProcessingSettingItem equals any other. hashCode returns the same value for all of them,
     * so equal objects still hash alike.
     */
    public boolean equals(Object o) {
        return o instanceof ProcessingSettingItem;
    }

    @Override
    public MenuType getType() {
        return MenuType.ITEM;
    }

    public int hashCode() {
        return ProcessingSettingItem.class.hashCode() + 1;
    }

    @Override
    public LocalizedString getTitleText() {
        return new LocalizedString(SettingsManager.getInstance().getDataProvider().getMessage(0));
    }

    @Override
    public boolean isEnabled() {
        // Disabled until the manager's loaded flag is set.
        return SettingsManager.getInstance().getDataProvider().loaded;
    }

    @Override
    public LocalizedString getCurrentTitle() {
        String desc = SettingsManager.getInstance().getDataProvider().getDescription(0);
        return new LocalizedString(desc);
    }

    @Override
    public boolean toggle(boolean cycle) {
        return SettingsManager.getInstance().getDataProvider().applyState(0,false, cycle);
    }


    @Override
    public boolean isChecked() {
        return false;
    }
}
