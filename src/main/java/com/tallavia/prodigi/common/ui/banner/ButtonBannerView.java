/*
 * Binds the concrete banner buttons and supplies pressWatcher as the hold task. Once onTouch
 * starts it, pressWatcher polls pressed states every 100 ms, reports up and down hold times to the
 * controller outside selection mode, and acts on long holds of capture, contrast or back plus
 * capture.
 */
package com.tallavia.prodigi.common.ui.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.banner.actions.BannerState;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

public class ButtonBannerView extends AbstractButtonBanner {

  /**
   * Each tick checks buttons in priority order; a finished combination resets pressCount and ends
   * the loop, otherwise the count grows and the task reposts itself. It stops without reposting
   * when no listener is set.
   */
  public final Runnable pressWatcher = new Runnable() {

    @Override
    public void run() {
      if (buttonListener == null) {
        return;
      }

      // Up and down report on every tick while held, passing the tick count; in selection mode
      // they only keep the loop going.
      if (isButtonPressed(ButtonBannerView.this, ButtonId.UP)) {
        if (!BannerState.isSelectionAllowed()) {
          buttonListener.controller.onButtonUpTime(pressCount);
          buttonListener.controller.onButtonUpHandled();
        }
      } else if (isButtonPressed(ButtonBannerView.this, ButtonId.DOWN)) {
        if (!BannerState.isSelectionAllowed()) {
          buttonListener.controller.onButtonDownTime(pressCount);
          buttonListener.controller.onButtonDownHandled();
        }
      } else if (pressCount >= 45 && isButtonPressed(ButtonBannerView.this, ButtonId.BACK)
              && isButtonPressed(ButtonBannerView.this, ButtonId.CAPTURE)) {
        // Combination held long enough: reset without further action.
        pressCount = 0;

        return;
      } else if (pressCount >= 20 && isButtonPressed(ButtonBannerView.this, ButtonId.CONTRAST)) {
        pressCount = 0;

        return;
      } else if (pressCount >= 20 && !isButtonPressed(ButtonBannerView.this, ButtonId.BACK)
              && isButtonPressed(ButtonBannerView.this, ButtonId.CAPTURE)) {
        // Capture alone held 20 ticks requests the web service start once and ends the loop.
        pressCount = 0;
        buttonListener.controller.onWebserviceStartRequest();

        return;
      }

      pressCount++;

      handler.postDelayed(pressWatcher, 100);
    }
  };

  /**
   * False when the button was never bound.
   */
  public static boolean isButtonPressed(final ButtonBannerView view, final ButtonId id) {
    boolean pressed = false;

    final ImageView v = view.buttonViews.getButton(id);
    if (v != null) {
      pressed = v.isPressed();
    }

    return pressed;
  }

  public ButtonBannerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Only capture, contrast, down, up and back get this banner as touch listener, so only they
   * start pressWatcher. Missing views are stored as null for most ids, while the two capture-mode
   * switches are stored only when found.
   */
  public void bindButtons(final int size) {
    buttonViews.put(ButtonId.SETTINGS, findButtonView(R.id.imageview_settings, R.drawable.button_banner_settings, size));

    ButtonBannerImageView view;

    view = findButtonView(R.id.imageview_capture, R.drawable.button_banner_capture, size);
    if (view != null) {
      view.setOnTouchListener(this);
    }
    buttonViews.put(ButtonId.CAPTURE, view);

    buttonViews.put(ButtonId.SAVE, findButtonView(R.id.imageview_save, R.drawable.button_banner_save, size));
    buttonViews.put(ButtonId.DOWNLOAD, findButtonView(R.id.imageview_download, R.drawable.button_banner_download, size));

    buttonViews.put(ButtonId.READ, findButtonView(R.id.imageview_read, R.drawable.button_banner_read, size));
    buttonViews.put(ButtonId.TABLE_OF_CONTENT, findButtonView(R.id.table_of_content, R.drawable.button_banner_toc, size));
    buttonViews.put(ButtonId.HANDWRITING_TOOLBOX,
        findButtonView(R.id.tool_box, R.drawable.button_banner_toolbox, size));
    buttonViews.put(ButtonId.PEN, findButtonView(R.id.pen, R.drawable.button_banner_pencil, size));
    buttonViews.put(ButtonId.HIGHLIGHT, findButtonView(R.id.highlighter, R.drawable.button_banner_highlighter, size));
    buttonViews.put(ButtonId.TEXT, findButtonView(R.id.textTool, R.drawable.button_banner_text, size));
    buttonViews.put(ButtonId.ERASE, findButtonView(R.id.erase, R.drawable.button_banner_erase, size));
    buttonViews.put(ButtonId.COLOR, findButtonView(R.id.color, R.drawable.button_banner_color_choice, size));
    buttonViews.put(ButtonId.WIDTH, findButtonView(R.id.width, R.drawable.button_banner_width_choice, size));

    buttonViews.put(ButtonId.LIGHT_ON, findButtonView(R.id.imageview_light_on, R.drawable.button_banner_light_on, size));
    buttonViews.put(ButtonId.LIGHT_OFF, findButtonView(R.id.imageview_light_off, R.drawable.button_banner_light_off, size));

    buttonViews.put(ButtonId.GALLERY, findButtonView(R.id.imageview_gallery, R.drawable.button_banner_gallery, size));

    view = findButtonView(R.id.imageview_contrast, R.drawable.button_banner_contrast, size);
    if (view != null) {
      view.setOnTouchListener(this);
    }
    buttonViews.put(ButtonId.CONTRAST, view);

    buttonViews.put(ButtonId.DISTANCE, findButtonView(R.id.imageview_distance, R.drawable.button_banner_distance, size));

    view = findButtonView(R.id.imageview_switch_single_capture, R.drawable.button_banner_single_capture, size);
    if (view != null) {
      // The description joins the localized mode label and capture-mode name with a space.
      view.setContentDescription(
              LocalizedString.concat(CommonApplication.resourceHelper.getLocalized(R.string.settings_mode), " ",
                      CommonApplication.resourceHelper.getLocalized(R.string.settings_viewMode_capture)).display);
      buttonViews.put(ButtonId.SINGLE_CAPTURE, view);
    }

    view = findButtonView(R.id.imageview_switch_multicapture, R.drawable.button_banner_multicapture, size);
    if (view != null) {
      view.setContentDescription(
              LocalizedString.concat(CommonApplication.resourceHelper.getLocalized(R.string.settings_mode), " ",
                      CommonApplication.resourceHelper.getLocalized(R.string.settings_viewMode_multiCapture)).display);
      buttonViews.put(ButtonId.MULTI_CAPTURE, view);
    }

    view = findButtonView(R.id.imageview_button_down, R.drawable.button_banner_down, size);
    if (view != null) {
      view.setOnTouchListener(this);
    }
    buttonViews.put(ButtonId.DOWN, view);

    view = findButtonView(R.id.imageview_button_up, R.drawable.button_banner_up, size);
    if (view != null) {
      view.setOnTouchListener(this);
    }
    buttonViews.put(ButtonId.UP, view);

    view = findButtonView(R.id.imageview_back, R.drawable.button_banner_back, size);
    if (view != null) {
      view.setOnTouchListener(this);
    }
    buttonViews.put(ButtonId.BACK, view);
  }

  @Override
  public Runnable createRepeatRunnable() {
    // Returns the same field on every call, so onTouch's removeCallbacks matches the posted
    // instance.
    return pressWatcher;
  }
}
