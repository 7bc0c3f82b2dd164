/*
 * Holds the banner's buttons keyed by ButtonId and tracks which one is selected; the selected
 * button gets a rounded outline and its description is spoken. Focus moves left or right by
 * following each view's next-focus ids through findButton and skipping hidden buttons. Every move
 * or explicit selection goes through updateColorScheme. That method clears all backgrounds and
 * refreshes initialized state drawables. It then outlines and announces the selection when the
 * banner state allows it. Buttons are set up lazily: getButton applies a state drawable the first
 * time it returns a button that has no drawable.
 */
package c.c.b.a.j.banner;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.ui.themes.ThemeUtils;
import app.banner.actions.BannerState;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigi.common.ui.banner.AbstractButtonBanner.ButtonId;
import com.tallavia.prodigi.common.ui.banner.ButtonBannerImageView;
import com.tallavia.prodigiupdater.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps banner button ids to their views and tracks the selected button.
 */
public class ButtonBannerMap extends EnumMap<ButtonId,ButtonBannerImageView> {

    public enum Direction {
        LEFT,
        RIGHT,
        ;
    }

    public final static String TAG = ButtonBannerMap.class.getName();

    /**
     * A thirteenth of a menu row height, by integer division; a 130-pixel row gives a 10-pixel
     * stroke.
     */
    public final static int strokeWidth = MenuView.ROW_HEIGHT / 13;

    public final GradientDrawable selectionBackground = new GradientDrawable();

    public ButtonBannerImageView selectedButton;

    public ButtonBannerMap() {
        super(ButtonId.class);

        // Colors and radius are set only here, so a later change to the selected color does not
        // reach this drawable.
        selectionBackground.setCornerRadius(ThemeUtils.getIconSize() / 2f);
        selectionBackground.setStroke(strokeWidth, ThemeUtils.getSelectedColor());
    }

    /**
     * Linear search for the ButtonId whose resourceId matches. With no match, id stays null, and
     * EnumMap.get(null) returns null, so the result is null.
     */
    public ButtonBannerImageView findButton(int viewId) {
        ButtonId id = null;
        for (ButtonId bannerId : ButtonId.values()) {
            if (bannerId.resourceId == viewId) {
                id = bannerId;
                break;
            }
        }
        return getButton(id);
    }

    /**
     * Returns null for an unmapped id. A mapped button is returned only after it has a state
     * drawable.
     */
    public ButtonBannerImageView getButton(ButtonId id) {
        ButtonBannerImageView view = get(id);
        if (view != null && view.getDrawable() == null) { // Button was not yet initialized
            view.applyStateDrawable();
        }
        return view;
    }

    public void announceFocus(boolean interrupt) {
        if (selectedButton != null) {
            int messageId = 0;
            ImageView target = null;

            // For the erase button, the announcement names the first visible, enabled tool among
            // pen, highlighter and text tool, in that order. If none qualifies, the erase button
            // itself is the target.
            ButtonBannerImageView eraseButton = findButton(R.id.erase);
            if (selectedButton == eraseButton) {
                ImageView drawButton = findButton(R.id.pen);
                ImageView highlightButton = findButton(R.id.highlighter);
                ImageView tapButton = findButton(R.id.textTool);

                if (drawButton.getVisibility() == View.VISIBLE && drawButton.isEnabled()) {
                    target = drawButton;
                } else if (highlightButton.getVisibility() == View.VISIBLE && highlightButton.isEnabled()) {
                    target = highlightButton;
                } else if (tapButton.getVisibility() == View.VISIBLE && tapButton.isEnabled()) {
                    target = tapButton;
                } else {
                    target = findButton(R.id.erase);
                }

                // A tool target picks the erase-mode message and the erase target picks the plain
                // selected message; format then inserts the target's description into it.
                if (target == findButton(R.id.pen) ||
                        target == findButton(R.id.highlighter) ||
                        target == findButton(R.id.textTool)) {
                    messageId = R.string.banner_erase_mode;
                } else if (target == findButton(R.id.erase)) {
                    messageId = R.string.banner_selected;
                }
            }

            LocalizedString targetDesc = null;
            if (target != null) {
                targetDesc = new LocalizedString(target.getContentDescription().toString());
            }

            LocalizedString description;
            // Buttons other than erase speak their own content description unchanged.
            if (messageId != 0) {
                description = CommonApplication.resourceHelper.getLocalized(messageId);
            } else {
                description = new LocalizedString(selectedButton.getContentDescription().toString());
            }
            if (targetDesc != null) {
                description = LocalizedString.format(description, targetDesc);
            }
            // The disabled wrapper is applied last, so it encloses the erase-mode or selected text
            // as well.
            if (!selectedButton.isEnabled()) {
                description = LocalizedString.format(
                        CommonApplication.resourceHelper.getLocalized(R.string.banner_disabled), description);
            }
            SpeechManager.getStrategy().speak(description.display, interrupt, Interruptibility.INTERRUPTIBLE);
        }
    }

    /**
     * Moves the selection to the next visible button on the given side.
     *
     * @param side indicates which side of the banner to move the focus to
     */
    public final void moveFocus(Direction side) {
        if (side == Direction.LEFT) {
            moveFocusLeft();
        } else {
            moveFocusRight();
        }
    }

    /**
     * Moves the focus image to the left by at least one.
     */
    private void moveFocusLeft() {
        if (selectedButton != null) {
            // Find the next visible or the original button to stop the loop
            ButtonBannerImageView button = findButton(selectedButton.getNextFocusLeftId());
            // Stops at the first visible button, or on coming back to the start, so if every other
            // button is hidden the selection stays where it is. Every next-focus id along the
            // chain must map to a button in this map, because the loop dereferences each result.
            while (button.getVisibility() != View.VISIBLE && button != selectedButton) {
                button = findButton(button.getNextFocusLeftId());
            }
            this.selectedButton = button;
            // Passing null keeps the new selectedButton, so the redraw moves the outline to it and
            // announces it.
            updateColorScheme(null, true);
        }
    }

    /**
     * Moves the focus image to the right by at least one.
     */
    private void moveFocusRight() {
        if (selectedButton != null) {
            // Find the next visible or the original button to stop the loop
            ButtonBannerImageView button = findButton(selectedButton.getNextFocusRightId());
            while (button.getVisibility() != View.VISIBLE && button != this.selectedButton) {
                button = findButton(button.getNextFocusRightId());
            }
            this.selectedButton = button;
            updateColorScheme(null, true);
        }
    }

    public void updateColorScheme(ButtonId defaultSelectedButton, boolean interrupt) {
        // Returns early only when a default is requested and is already selected; a null argument
        // always redraws.
        if (defaultSelectedButton != null && selectedButton == getButton(defaultSelectedButton)) {
            Log.i(TAG, "Default button is already selected, we skip the Update Color Schemes");
            return;
        }
        Log.i(TAG, "Update Color Schemes");

        for (Map.Entry<ButtonId,ButtonBannerImageView> entry : entrySet()) {
            ButtonBannerImageView imageView = entry.getValue();
            if (imageView != null) {
                // Every button is cleared first, so the previous selection loses its outline
                // before the new one is drawn.
                imageView.setBackgroundColor(Color.TRANSPARENT);

                if (imageView.getDrawable() != null) {
                    // Regenerate the state drawable of an initialized button.
                    imageView.applyStateDrawable();
                }
            }
        }

        // A null or unmapped default keeps the current selection. A mapped default replaces it
        // even when selection is not allowed; in that case nothing is outlined or spoken.
        ButtonBannerImageView defaultButton = getButton(defaultSelectedButton);
        if (defaultButton != null) {
            selectedButton = defaultButton;
            if (BannerState.isSelectionAllowed()) {
                selectedButton.setBackground(selectionBackground);
                announceFocus(interrupt);
            }
        } else if (selectedButton != null) {
            if (BannerState.isSelectionAllowed()) {
                selectedButton.setBackground(selectionBackground);
                announceFocus(interrupt);
            }
        }
    }
}
