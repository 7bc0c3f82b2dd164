package app.banner.actions;

import app.preferences.SettingsManager;

import com.tallavia.prodigi.common.application.CommonActivity;

/**
 * Container of the Button Banner states /attributes
 */
public class BannerState {

    public final String tag = BannerState.class.getName();
    public final BannerButtonHandler handler;
    public final CommonActivity activity;

    /**
     * Boolean use to know if Button Banner is enabled on current activity
     */
    public static boolean enabled = false;

    /**
     * Selection needs both the banner enabled and auto navigation switched on.
     */
    public static boolean isSelectionAllowed() {
        return enabled && SettingsManager.getInstance().buttonBanner.getValue().intValue() != 1;
    }

    public BannerState(BannerButtonHandler handler, CommonActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    /**
     * Does nothing if already disabled, so the layout refresh and tap handling run only on the
     * transition.
     */
    public void disable() {
        if (enabled) {
            enabled = false;
            if (handler.bannerView != null)
                handler.bannerView.refreshLayout();
            CommonActivity.instance.handleTap();
        }
    }
}
