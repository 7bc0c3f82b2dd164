/*
 * Implements a banner anchored to the bottom of its parent that is either collapsed to an arrow
 * strip of bannerHeight or expanded to show its button container at icon size. open and close
 * switch between the two states by replacing the layout params, swapping arrow and container
 * visibility and running the slide animations, and both then call refreshLayout, which restyles
 * only once styled is true. Button touches pass through onTouch, which starts the subclass's
 * repeat runnable on the shared handler after a 500 ms hold and cancels it on release, while
 * pressCount counts the runnable's ticks. announceState speaks only when BannerState allows
 * selection, choosing between the focused button and the arrow description by the expanded flag.
 */
package com.tallavia.prodigi.common.ui.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.themes.ThemeUtils;
import app.ui.events.AccessibilityFlags;
import app.banner.actions.BannerControllerHolder;
import app.banner.actions.BannerState;
import app.settings.prefs.ColorSchemePreference;
import app.speech.verbosity.SpeechManager;
import c.c.b.a.display.ColorHelper;
import c.c.b.a.j.banner.ButtonBannerMap;
import tts.service.Interruptibility;

import com.tallavia.prodigiupdater.R;

@SuppressLint("ClickableViewAccessibility")
public abstract class AbstractButtonBanner extends RelativeLayout implements
        View.OnTouchListener {

  /**
   * Adds the runtime subclass name to the base class name, so log lines from each banner type can
   * be told apart.
   */
  public final String logTag = AbstractButtonBanner.class.getName() + " (" + getClass().getSimpleName() + ")";

  public enum Orientation {
    HORIZONTAL,
    VERTICAL
  }

  /**
   * Ties each logical button to its view id in the layout; buttonViews is keyed by these
   * constants, and ButtonBannerView fills it in bindButtons.
   */
  public enum ButtonId {

    BACK(R.id.imageview_back),
    SETTINGS(R.id.imageview_settings),
    
    LIGHT_ON(R.id.imageview_light_on),
    LIGHT_OFF(R.id.imageview_light_off),

    GALLERY(R.id.imageview_gallery),
    CONTRAST(R.id.imageview_contrast),
    DISTANCE(R.id.imageview_distance),

    CAPTURE(R.id.imageview_capture),
    HANDWRITING_TOOLBOX(R.id.tool_box),
    SAVE(R.id.imageview_save),
    READ(R.id.imageview_read),
    DOWNLOAD(R.id.imageview_download),
    DOWN(R.id.imageview_button_down),
    UP(R.id.imageview_button_up),
    
    TABLE_OF_CONTENT(R.id.table_of_content),
    PEN(R.id.pen),
    HIGHLIGHT(R.id.highlighter),
    TEXT(R.id.textTool),
    ERASE(R.id.erase),
    COLOR(R.id.color),
    WIDTH(R.id.width),
    
    PREVIOUS(R.id.imageview_previous),
    NEXT(R.id.imageview_next),
    
    SINGLE_CAPTURE(R.id.imageview_switch_single_capture),
    MULTI_CAPTURE(R.id.imageview_switch_multicapture);
    

    public final int resourceId;

    ButtonId(final int resourceId) {
      this.resourceId = resourceId;
    }
  }

  /**
   * Collapsed height in pixels, fixed when the class is loaded: 120 when compactBanner is set,
   * otherwise 150.
   */
  public static final int bannerHeight = AccessibilityFlags.compactBanner ? 120 : 150;

  public final ButtonBannerMap buttonViews = new ButtonBannerMap();

  /**
   * The no-argument Handler binds to the looper of the thread that builds the view, so the repeat
   * and release runnables run on that thread.
   */
  public Handler handler = new Handler();
  /**
   * Counts repeat-runnable ticks of about 100 ms each and is reset to 0 on every ACTION_UP in
   * onTouch, so it measures how long a button has been held.
   */
  public int pressCount = 0;
  /**
   * Y of the last ACTION_DOWN on the banner itself; later events of the same gesture are judged
   * against this value, not their own position.
   */
  public float touchY;

  public final Animation slideUpAnimation;
  public final Animation slideDownAnimation;

  public LinearLayout container;
  public ImageView arrowView;

  /**
   * When true, close leaves the arrow gone instead of showing it again.
   */
  public boolean arrowHidden;

  /**
   * refreshLayout returns at once until this is true, so container and arrowView must be assigned
   * before it is set.
   */
  public boolean styled = false;
  public boolean expanded = false;

  public BannerControllerHolder buttonListener;
  public Orientation orientation = Orientation.HORIZONTAL;
  public GradientDrawable background;
  public ColorSchemePreference.ColorSchemeItem colors;

  /**
   * Posted 400 ms after each ACTION_UP and cancelled by the next ACTION_DOWN.
   */
  public Runnable releaseRunnable = new Runnable() {

    @Override
    public void run() {
      // No action on release.
    }
  };

  public AbstractButtonBanner(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    // Loaded once and reused by open and close; close attaches a new listener to
    // slideDownAnimation each time it animates.
    slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_up);
    slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_down);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Masking strips the pointer index bits so the comparison sees only the action itself.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // Cancelling first keeps a pending release from firing during a new press.
        handler.removeCallbacks(releaseRunnable);

        touchY = event.getY();

        break;

      case MotionEvent.ACTION_UP:

        handler.postDelayed(releaseRunnable, 400);

        break;
    }

    // Touches above the bottom edge of a banner that is not fully sized pass through unless the arrow is pressed.
    if (touchY < this.getHeight() - 20 && this.getHeight() != ThemeUtils.getIconSize()) {
      // Example: on a 150-pixel collapsed banner the cut-off is 130, so a press at y 100 is
      // declined unless the arrow is pressed, letting views underneath receive it, while a press
      // at y 140 is kept. With no arrow view the touch is always consumed.
      if (arrowView != null && !arrowView.isPressed()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean onTouch(final View view, final MotionEvent event) {

    // Returning false at the end leaves the event to the button itself, so its pressed state still
    // changes; pressWatcher reads that state.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // The runnable first runs after a 500 ms hold and then reposts itself.
        handler.postDelayed(createRepeatRunnable(), 500);
        break;

      case MotionEvent.ACTION_UP:
        // Removal matches only because createRepeatRunnable returns the same instance on every
        // call in both subclasses.
        handler.removeCallbacks(createRepeatRunnable());

        pressCount = 0;

        break;
    }

    return false;
  }

  /**
   * Returns null when the layout has no view with that id, so callers check before use; otherwise
   * sets 10-pixel padding, a square size in the existing layout params and the icon id that
   * applyStateDrawable later reads.
   */
  public ButtonBannerImageView findButtonView(final int id, final int iconResId, final int size) {
    ButtonBannerImageView v = findViewById(id);

    if (v != null) {
      v.setPadding(10, 10, 10, 10);

      v.getLayoutParams().width = size;
      v.getLayoutParams().height = size;

      v.iconResId = iconResId;
    }

    return v;
  }

  public void refreshLayout() {
    if (!styled) {
      return;
    }

    colors = ColorHelper.currentColorScheme();
    container.setBackgroundColor(((ColorSchemePreference.ColorScheme) colors).menuText);

    if (orientation == Orientation.HORIZONTAL) {
      Drawable drawable = ThemeUtils.createTintedDrawable(R.drawable.arrow_up, true, false);
      // Bounds are twice as wide as tall, for example 300 by 150 at the default height.
      drawable.setBounds(0, 0, bannerHeight * 2, bannerHeight);

      arrowView.setImageDrawable(drawable);
      // The arrow loses its background while expanded or when selection is not allowed.
      if (expanded || !BannerState.isSelectionAllowed()) {
        arrowView.setBackgroundColor(Color.TRANSPARENT);
      } else {
        arrowView.setBackground(background);
      }

      // A new drawable on each call, with a 5-pixel stroke in the menu background color, replaces
      // the plain container fill set above.
      GradientDrawable background = new GradientDrawable();
      background.setColor(((ColorSchemePreference.ColorScheme) colors).menuText);
      background.setStroke(5, ((ColorSchemePreference.ColorScheme) colors).menuBackground);

      container.setBackground(background);
    }

    // Expanded banners refresh their button colors; collapsed banners in selection mode announce
    // the arrow without interrupting current speech.
    if (expanded) {
      buttonViews.updateColorScheme(null, false);
    } else if (BannerState.isSelectionAllowed()) {
      announceState(false);
    }
  }

  /**
   * Must return one stable instance, since onTouch posts and later removes whatever this returns.
   */
  public abstract Runnable createRepeatRunnable();

  /**
   * Requires the arrow to have a content description when collapsed in selection mode, because its
   * text is read with toString.
   */
  public void announceState(final boolean interrupt) {
    if (BannerState.isSelectionAllowed()) {
      if (expanded) {
        buttonViews.announceFocus(interrupt);
      } else {
        final String description = arrowView.getContentDescription().toString();
        SpeechManager.getStrategy().speak(description, interrupt, Interruptibility.INTERRUPTIBLE);
      }
    }
  }

  public void open() {
    Log.i(logTag, "Open Button Banner");

    // A second call while expanded does nothing, not even logging beyond the line above.
    if (!expanded) {
      expanded = true;

      // Vertical banners are one icon wide and as tall as their content; horizontal banners are
      // one icon tall and as wide as their content.
      int width = ViewGroup.LayoutParams.WRAP_CONTENT;
      int height;

      if (orientation == Orientation.VERTICAL) {
        width = ThemeUtils.getIconSize();
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else {
        height = ThemeUtils.getIconSize();
      }

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
      // Anchors the banner to the parent's bottom.
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

      setLayoutParams(params);

      startAnimation(slideUpAnimation);

      if (arrowView != null) {
        arrowView.setVisibility(View.GONE);
      }

      container.setVisibility(View.VISIBLE);

      // Runs after expanded is set, so refreshLayout takes the expanded path and refreshes the
      // button colors.
      refreshLayout();
    }
  }

  /**
   * Chooses whether to animate. With animate set, the collapse waits for the slide-down to finish
   * and then slides the arrow back up; without it, the banner collapses at once with no animation.
   */
  public void close(final boolean animate) {
    // Built before the branch so the immediate path and the deferred collapse step share the same
    // collapsed params.
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, bannerHeight);
    params.addRule(ALIGN_PARENT_BOTTOM, TRUE);

    if (expanded) {
      Log.i(logTag, "Close Button Banner");

      expanded = false;

      final Runnable last = new Runnable() {
        @Override
        public void run() {
          container.setVisibility(View.GONE);
          arrowView.setVisibility(arrowHidden ? View.GONE : View.VISIBLE);

          setLayoutParams(params);

          if (animate) {
            startAnimation(slideUpAnimation);
          }
        }
      };

      if (animate) {
        // The listener replaces any earlier one on the shared animation, so only the latest
        // close's collapse step runs when it ends.
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(final Animation a) {
            // Ignore
          }

          @Override
          public void onAnimationRepeat(final Animation a) {
            // Ignore
          }

          @Override
          public void onAnimationEnd(final Animation a) {
            last.run();
          }
        });

        startAnimation(slideDownAnimation);
      } else {
        last.run();
      }
    } else {
      // Already collapsed: resets visibility and size and replays the slide-up, even when animate
      // is false.
      container.setVisibility(View.GONE);
      arrowView.setVisibility(arrowHidden ? View.GONE : View.VISIBLE);

      setLayoutParams(params);

      startAnimation(slideUpAnimation);
    }

    // This runs right away, so with animate set it styles the banner before the deferred collapse step
    // has finished.
    refreshLayout();
  }

  /**
   * Both checks return false for buttons that were never bound or were absent from the layout.
   */
  public boolean isButtonVisible(final ButtonId id) {
    final ImageView view = buttonViews.getButton(id);
    return view != null && view.getVisibility() == View.VISIBLE;
  }

  public boolean isButtonEnabled(final ButtonId id) {
    final ImageView view = buttonViews.getButton(id);
    return view != null && view.isEnabled();
  }

}
