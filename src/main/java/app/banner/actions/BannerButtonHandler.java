/*
 * Routes clicks from the button banner's views to the activity and to an ActivityCallbacks
 * controller, and turns directional selection input into simulated clicks. refreshBanner opens the
 * banner when forced or when the buttonBanner setting is not 1. selectButtonBannerItem clicks the
 * selected button when the banner is expanded, or the arrow when it is collapsed.
 * onButtonBannerClicked dispatches on the view id, often recoloring a related button and then
 * notifying the controller. Neither bannerView nor controller is set by the constructor, so both
 * stay null until assigned from outside.
 */
package app.banner.actions;

import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import app.gesture.TouchGestureHandler;
import app.preferences.SettingsManager;
import app.support.SoundPlayer;
import app.ui.events.ActivityCallbacks;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.ui.banner.AbstractButtonBanner;
import com.tallavia.prodigi.common.ui.banner.ButtonBannerView;
import com.tallavia.prodigiupdater.R;

import java.util.Objects;

/**
 * Handles button click actions in the button banner
 */
public class BannerButtonHandler {

    /**
     * Class name used as the log tag for every message logged here.
     */
    public final String tag = BannerButtonHandler.class.getName();

    public ButtonBannerView bannerView;
    public final TouchGestureHandler inputHelper;
    public final CommonActivity activity;
    /**
     * Null until assigned; onButtonBannerClicked calls it for most ids, so it must be set before
     * any banner click arrives.
     */
    public ActivityCallbacks controller;

    /**
     * The input helper is read once here and kept for the handler's lifetime.
     */
    public BannerButtonHandler(CommonActivity activity) {
        inputHelper = activity.getInputHelper();
        this.activity = activity;
    }

    /**
     * Opens the Button Banner when forced or when the mode setting is not 1
     */
    public void refreshBanner(boolean force) {
        // An activity without a banner has nothing to open, so this is a no-op.
        if (activity.buttonBanner == null)
            return;
        // Example: setting 1 with force false leaves the banner closed; setting 0 or 2, or force
        // true, opens it.
        boolean shouldOpen = SettingsManager.getInstance().buttonBanner.getValue().intValue() != 1;
        if (force) {
            shouldOpen = true;
        }
        if (shouldOpen) {
            activity.buttonBanner.open();
        }
    }

    public void selectButtonBannerItem() {
        // Selection is allowed only while BannerState.enabled is true and the banner setting is
        // not 1.
        if (activity.buttonBanner == null || !BannerState.isSelectionAllowed())
            return;
        Log.i(tag, "selectButtonBannerItem");
        // Marks a banner click as pending and enables taps only for the simulated click below;
        // tapEnabled is set back to false right after.
        activity.bannerClickPending = true;
        inputHelper.tapEnabled = true;
        if (activity.buttonBanner.expanded) {
            // Click selected button
            ImageView selectedButton = activity.buttonBanner.buttonViews.selectedButton;
            // A missing or disabled selected button plays the error beep instead of clicking.
            if (selectedButton != null && selectedButton.isEnabled()) {
                selectedButton.callOnClick();
            } else {
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);
            }
        } else {
            // Click the arrow
            ImageView arrowView = activity.buttonBanner.arrowView;
            // A missing or hidden arrow is silently ignored, with no error beep.
            if (arrowView != null && !activity.buttonBanner.arrowHidden) {
                arrowView.callOnClick();
            }
        }
        inputHelper.tapEnabled = false;
    }

    /**
     * Dispatches on the clicked view's id; an id that matches no branch does nothing.
     */
    public void onButtonBannerClicked(View view) {
        if (view.getId() == R.id.imageview_arrow) {
            refreshBanner(true);
        } else if (view.getId() == R.id.imageview_button_up) {
            Log.i(tag, "Up Button Pressed");
            // Calls handleUpButton(0) first and then onUpButtonPressed; the Down branch uses the
            // same order.
            controller.handleUpButton(0);
            controller.onUpButtonPressed();
        } else if (view.getId() == R.id.imageview_button_down) {
            Log.i(tag, "Down Button Pressed");
            controller.handleDownButton(0);
            controller.onDownButtonPressed();
        } else if (view.getId() == R.id.imageview_back) {
            Log.i(tag, "Back Button Pressed");
            // Clears accessibility focus from the back view before back handling runs.
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
            activity.onBackPressed();
        } else if (view.getId() == R.id.imageview_settings) {
            Log.i(tag, "Settings Button Pressed");
            activity.openSettings();
        } else if (view.getId() == R.id.imageview_light_off) {
            Log.i(tag, "Light Off Button Pressed");
            // Each light press recolors the opposite toggle: Light Off updates LIGHT_ON, and Light
            // On updates LIGHT_OFF.
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.LIGHT_ON, true);
            controller.onLightToggled();
        } else if (view.getId() == R.id.imageview_light_on) {
            Log.i(tag, "Light On Button Pressed");
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.LIGHT_OFF, true);
            controller.onLightToggled();
        } else if (view.getId() == R.id.imageview_capture) {
            Log.i(tag, "Capture Button Pressed");
            controller.onCaptureOrRead();
        } else if (view.getId() == R.id.imageview_read) {
            Log.i(tag, "Read Button Pressed");
            controller.onCaptureOrRead(); // Same behavior for Both capture or Read button
        } else if (view.getId() == R.id.imageview_save) {
            Log.i(tag, "Save Button Pressed");
            controller.onSave();

            // With selection allowed, the READ recolor runs on the UI thread 2000 ms later;
            // otherwise it runs at once.
            if (BannerState.isSelectionAllowed()) {
                // Change Read button icon state after 2 seconds delay
                CommonActivity.postDelayedToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.READ, true);
                    }
                }, 2000);
            } else {
                // Change Read button state immediately
                activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.READ, true);
            }

        } else if (view.getId() == R.id.imageview_download) {
            Log.i(tag, "Download Button Pressed");
            controller.onDownload();
        } else if (view.getId() == R.id.table_of_content) {
            Log.i(tag, "Table of Content Button Pressed");
            // This branch only checks that the activity is non-null and takes no other action.
            Objects.requireNonNull(activity);
        } else if (view.getId() == R.id.tool_box) {
            controller.onToolBox();

            // Recolors the first visible button in the order PEN, HIGHLIGHT, TEXT; if none is
            // visible, nothing is recolored.
            if (activity.buttonBanner.isButtonVisible(AbstractButtonBanner.ButtonId.PEN)) {
                activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.PEN, true);
            } else if (activity.buttonBanner.isButtonVisible(AbstractButtonBanner.ButtonId.HIGHLIGHT)) {
                activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.HIGHLIGHT, true);
            } else if (activity.buttonBanner.isButtonVisible(AbstractButtonBanner.ButtonId.TEXT)) {
                activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.TEXT, true);
            }

        } else if (view.getId() == R.id.pen) {
            // Pen recolors HIGHLIGHT, highlighter recolors TEXT and the text tool recolors PEN,
            // each before its controller call.
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.HIGHLIGHT, true);
            controller.onPen();
        } else if (view.getId() == R.id.highlighter) {
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.TEXT, true);
            controller.onHighlighter();
        } else if (view.getId() == R.id.erase) {
            controller.onErase();
            // Only this branch checks for a missing banner before announcing its state.
            if (activity.buttonBanner != null)
                activity.buttonBanner.announceState(true);
        } else if (view.getId() == R.id.color) {
            controller.onColor();
        } else if (view.getId() == R.id.width) {
            controller.onWidth();
        } else if (view.getId() == R.id.textTool) {
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.PEN, true);
            controller.onTextTool();
        } else if (view.getId() == R.id.imageview_distance) {
            controller.onDistance();
        } else if (view.getId() == R.id.imageview_contrast) {
            controller.onContrast();
        } else if (view.getId() == R.id.imageview_gallery) {
            controller.onGallery();
        } else if (view.getId() == R.id.imageview_switch_single_capture) {
            Log.i(tag, "Switch mode button pressed : Single");
            // Single recolors MULTI_CAPTURE and Multi recolors SINGLE_CAPTURE; both then call the
            // same onSwitchCaptureMode.
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.MULTI_CAPTURE, true);
            controller.onSwitchCaptureMode();
        } else if (view.getId() == R.id.imageview_switch_multicapture) {
            Log.i(tag, "Switch mode button pressed : Multi");
            activity.buttonBanner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.SINGLE_CAPTURE, true);
            controller.onSwitchCaptureMode();
        }
    }
}
