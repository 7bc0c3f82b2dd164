/*
 * Holds one ActivityCallbacks reference, which is fixed at construction.
 */
package app.banner.actions;

import app.ui.events.ActivityCallbacks;

public class BannerControllerHolder {

    public final ActivityCallbacks controller;

    public BannerControllerHolder(ActivityCallbacks controller) {
        this.controller = controller;
    }
}
