/*
 * Builds a banner button's state-dependent image from its icon resource and a pressed background
 * layer.
 */
package com.tallavia.prodigi.common.ui.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.ui.themes.ThemeUtils;
import app.banner.actions.BannerState;

import com.tallavia.prodigiupdater.R;

/**
 * Banner button whose drawable is built from its icon resource id, which findButtonView assigns.
 */
public class ButtonBannerImageView extends ImageView {

  /**
   * Zero until findButtonView assigns it, so applyStateDrawable needs that call first.
   */
  public int iconResId;

  public ButtonBannerImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void applyStateDrawable() {
    final int size = ThemeUtils.getIconSize();
    final StateListDrawable states = new StateListDrawable();

    final Drawable[] drawables = ThemeUtils.createLayeredDrawables(iconResId,
        R.drawable.button_banner_bg_pressed, size);

    // StateListDrawable uses the first matching state in the order added, so pressed wins over
    // focused and the empty set is the fallback; in selection mode a press looks the same as the
    // normal state.
    if (BannerState.isSelectionAllowed()) {
      states.addState(new int[] { android.R.attr.state_pressed }, drawables[0]);
    } else {
      states.addState(new int[] { android.R.attr.state_pressed }, drawables[1]);
    }

    states.addState(new int[] { android.R.attr.state_focused }, drawables[0]);
    states.addState(new int[] {}, drawables[0]);

    setImageDrawable(states);
  }
}
