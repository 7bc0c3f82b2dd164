/*
 * Menu row for the device volume. Activating it raises the volume through the shared
 * VolumeController, toggling lowers it, and its current title shows the volume as a number.
 */
package app.menu2;

import com.tallavia.prodigiupdater.R;

import app.device.input.VolumeController;
import app.speech.verbosity.LocalizedString;

public class VolumeMenuItem extends BaseMenuItem {

    public final VolumeController volumeController = VolumeController.getInstance();

    public VolumeMenuItem() {
        super(R.string.settings_volume, null);
    }

    @Override
    public boolean activate(final boolean longClick) {
        // The long-click flag is passed to the controller, and its result is returned as handled.
        return volumeController.increaseVolume(longClick);
    }
    
    @Override
    public MenuType getType() {
        return MenuType.ITEM;
    }
    
    @Override
    public LocalizedString getCurrentTitle() {
        return new LocalizedString(Integer.toString(volumeController.getVolume()));
    }
    
    @Override
    public boolean isHighlighted() {
        return true;
    }
    
    @Override
    public boolean isChecked() {
        return false;
    }
    
    @Override
    public boolean toggle(final boolean reverse) {
         // The reverse flag goes to the controller's decrease call.
         return volumeController.decreaseVolume(reverse);
    }
}
