/*
 * A menu item that exposes the processing options of the shared ImageProcessingManager. It keeps
 * no state of its own. Entries, title, selection and stepping all go through
 * SettingsManager.getDataProvider(), so they read and change that manager. The constructor
 * registers the item under "processingListPref" only if no object already holds that key.
 */
package app.preferences;

import app.banner.item.ImageProcessingManager;
import app.menu2.BaseMenuItem;
import app.menu2.MenuType;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigiupdater.R;

import java.util.LinkedList;

public class ContrastListItem extends BaseMenuItem implements ConfigurableList {

    public ContrastListItem(PrefsRegistry r) {
        super(R.string.settings_contrast, null);
        if(!r.items.containsKey("processingListPref")) {
            r.items.put("processingListPref", this);
        }
    }

    @Override
    public Iterable<LocalizedString> getEntries() {
        ImageProcessingManager manager = SettingsManager.getInstance().getDataProvider();
        LinkedList<LocalizedString> list = new LinkedList<>();
        // Builds a new list on each call, with labels in the manager's own item order.
        for (int i = 0; i < manager.items.size(); i++) {
            list.add(new LocalizedString(manager.items.get(i).getLabel()));
        }
        return list;
    }

    @Override
    public boolean activate(boolean cycle) {
        // activate and toggle differ only in navigate's first argument: true here, false in
        // toggle. The cycle flag is not passed on.
        return SettingsManager.getInstance().getDataProvider().navigate(true, true);
    }

    @Override
    public MenuType getType() {
        return MenuType.ITEM;
    }

    @Override
    public void select(int pos) {
        // The position is handed straight to the manager as its active index.
        SettingsManager.getInstance().getDataProvider().setActiveIp(pos);
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return new LocalizedString(SettingsManager.getInstance().getDataProvider().getLabel());
    }

    @Override
    public boolean toggle(boolean cycle) {
        return SettingsManager.getInstance().getDataProvider().navigate(false, true);
    }

    @Override
    public boolean isAlwaysSpoken() {
        // Not voiced in silent mode.
        return false;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

}
