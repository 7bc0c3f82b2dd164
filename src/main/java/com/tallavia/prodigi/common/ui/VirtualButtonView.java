/*
 * Wraps an inner image button whose size, state drawable and default long-press behaviour are set
 * lazily by init on first show, hide or listener assignment. Highlighting draws a rounded border
 * in the theme's selected colour and speaks the image's content description. The highlighted flag
 * doubles as the view's selected state.
 */
package com.tallavia.prodigi.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.ui.themes.ThemeUtils;
import c.c.b.a.display.ScreenInfo;
import app.support.SoundPlayer;
import app.speech.verbosity.SpeechManager;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigiupdater.R;

/**
 * Implement a Virtual button view. A drawable will be written on the screen to make a toggle button more visible
 */
public class VirtualButtonView extends RelativeLayout {

	public final static String tag = VirtualButtonView.class.getName();

	public boolean initialized = false;
	/**
	 * Stays -1 unless the constructor finds a "drawable" attribute.
	 */
	public int drawableRes = -1;
	public boolean highlighted = false;
	public ImageView imageView;

	public VirtualButtonView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Attributes to parse
		for (int i = 0; i < attrs.getAttributeCount() ; i++) {
			if ("drawable".equals(attrs.getAttributeName(i))) {
				// The value is parsed as a numeric resource id after removing '@'. A value that is
				// not numeric after stripping throws NumberFormatException.
				drawableRes = Integer.parseInt(attrs.getAttributeValue(i).replace("@", ""));
				// Only the first matching attribute is used.
				return;
			}
		}
	}

	/**
	 * show, hide and both listener setters call init first because imageView is null until init
	 * runs.
	 */
	public void show() {
		if (!this.initialized) {
			this.init();
		}
		this.imageView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (!this.initialized) {
			this.init();
		}
		this.imageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Requires a descendant with id imageview_button. initialized is set last, so a failure
	 * part-way leaves the view uninitialised and init will be retried.
	 */
	public final void init() {
		if (this.initialized) {
			return;
		}

		// Square side of one fifth of the raw screen height, using integer division; for example
		// 1920 px gives 384.
		int buttonDimension = ScreenInfo.rawScreenHeight / 5;

		this.imageView = this.findViewById(R.id.imageview_button);
		this.imageView.getLayoutParams().width = buttonDimension;
		this.imageView.getLayoutParams().height = buttonDimension;

		// The default long press only logs and beeps an error. setOnLongClickListener replaces it
		// because it calls init first.
		this.imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i(tag, "Button long press");
				SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);

				return true;
			}
		});

		// Must run after the size is set, because applyStateDrawable reads the layout height.
		this.applyStateDrawable();

		this.imageView.setVisibility(View.VISIBLE);
		this.setVisibility(View.VISIBLE);

		this.initialized = true;
	}

	public boolean isShowing() {
		// Returns false before init.
		return this.imageView != null && this.imageView.getVisibility() == View.VISIBLE;
	}

	public void highlight() {
		// Does nothing before init, and the flag is left unchanged.
		if (this.imageView == null) {
			return;
		}

		this.highlighted = true;
		GradientDrawable gd = new GradientDrawable();
		// Half the button side makes the outline fully round; for a 1920 px screen that is 384 /
		// 2.0 = 192. The stroke width is MenuView.ROW_HEIGHT / 13 with integer division.
		gd.setCornerRadius(ScreenInfo.rawScreenHeight / 5 / 2.0F);
		gd.setStroke(MenuView.ROW_HEIGHT / 13, ThemeUtils.getSelectedColor());
		this.imageView.setBackground(gd);

		// Speak the description of the current button
		String desc = this.imageView.getContentDescription().toString();
		// Speech is interruptible so the next announcement can cut it off.
		SpeechManager.getStrategy().speak(desc, false, Interruptibility.INTERRUPTIBLE);
	}

	public void toggleHighlight() {
		if (this.highlighted) {
			this.clearHighlight();
		} else {
			this.highlight();
		}
	}

	public void clearHighlight() {
		if (this.imageView == null) {
			return;
		}
		this.highlighted = false;
		// A transparent background replaces the stroke drawable set by highlight.
		this.imageView.setBackgroundColor(Color.TRANSPARENT);
	}

	public void applyStateDrawable() {
		if (this.imageView == null) {
			return;
		}

		// Index 0 is the normal image and index 1 the pressed variant layered with the pressed
		// banner background.
		Drawable[] drawableBuffers = ThemeUtils.createLayeredDrawables(this.drawableRes, R.drawable.button_banner_bg_pressed, this.imageView.getLayoutParams().height);

		StateListDrawable drawable = new StateListDrawable();
		// State order matters because StateListDrawable uses the first matching entry, so pressed
		// wins over focused and the empty set is the fallback.
		drawable.addState(new int[] { android.R.attr.state_pressed }, drawableBuffers[1]);
		drawable.addState(new int[] { android.R.attr.state_focused }, drawableBuffers[0]);
		drawable.addState(new int[] { }, drawableBuffers[0]);
		this.imageView.setImageDrawable(drawable);
	}

	@Override
	public boolean isSelected() {
		// Reports the highlight flag rather than the framework's own selected state.
		return this.highlighted;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		if (!this.initialized) {
			this.init();
		}
		// Listeners go to the inner image, not to this layout, so taps on the surrounding area do
		// not trigger them.
		this.imageView.setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		if (!this.initialized) {
			this.init();
		}
		this.imageView.setOnLongClickListener(listener);
	}

	@Override
	public void setSelected(boolean selected) {
		// Only the flag changes; the border is not redrawn, unlike highlight and clearHighlight.
		this.highlighted = selected;
	}
}
