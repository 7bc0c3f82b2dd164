/*
 * Message panel with a progress circle, placed inside the full-screen Dialog built by
 * AbstractMenuActivity.showAccessibleDialog. Once settings are initialized, colors and font come
 * from the current scheme, with menuText as the background and menuBackground as the text color.
 * setMessage shows the speech form of a LocalizedString, uses its display form as the content
 * description, and shrinks the text until it fits. announceMessage also speaks it. updateLayout
 * picks one of four arrangements of circle and message.
 */
package com.tallavia.prodigi.common.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import c.c.b.a.display.BannerLayout;
import c.c.b.a.display.ColorHelper;
import c.c.b.a.display.FontManager;
import c.c.b.a.display.LayoutManager;
import c.c.b.a.display.ScreenInfo;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.settings.prefs.ColorSchemePreference.ColorSchemeItem;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.VerbosityStrategy;
import app.overlay.battery.ProgressCircleHider;
import app.overlay.battery.ProgressCircleShower;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.view.ProgressCircle;
import com.tallavia.prodigiupdater.R;

public class AccessibleDialog extends LinearLayout {

    /**
     * Three fifths of the raw screen height, e.g. 1200 px gives 720 px; fitTextSize shrinks text
     * until its measured height is within this.
     */
    public static final int maxTextHeight = (int) (ScreenInfo.rawScreenHeight * 3 / 5f);

    public ProgressCircle progressCircle;
    public TextView messageView;

    /**
     * Starting size in pixels for setMessage: the layout's height once settings are initialized,
     * otherwise the base unit.
     */
    public float textSizePx;

    /**
     * False until the first announcement, so only the first speak call passes true as its second
     * argument.
     */
    public boolean hasAnnounced = false;

    public AccessibleDialog(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        progressCircle = findViewById(R.id.progress_circle);
        messageView = findViewById(R.id.message);
        // Padding is in raw pixels: 5 px on the left and right.
        messageView.setPadding(5, 0, 5, 0);
        messageView.setSingleLine(false);
        // Updated in setMessage()
        messageView.setContentDescription("");

        // Before settings are initialized, the scheme and layout are not read; black text on white
        // with the default font is used instead.
        if (SettingsManager.isInitialized()) {
            final BannerLayout l = LayoutManager.getInstance().getLayout();
            final ColorSchemeItem scheme = ColorHelper.currentColorScheme();

            textSizePx = l.height;
            messageView.setTextColor(((ColorScheme) scheme).menuBackground);
            messageView.setTypeface(l.fonts.regular);
            this.setBackgroundColor(((ColorScheme) scheme).menuText);
        } else {
            textSizePx = LayoutManager.getInstance().getBaseUnit();
            messageView.setTextColor(Color.BLACK);
            messageView.setTypeface(FontManager.getInstance().defaultFonts.regular);
            this.setBackgroundColor(Color.WHITE);
        }
    }

    public void applyTheme(final ColorSchemeItem scheme) {
        this.setBackgroundColor(((ColorScheme) scheme).menuText);
        messageView.setTextColor(((ColorScheme) scheme).menuBackground);
        progressCircle.applyThemeDrawable();
    }

    public void announceMessage(final LocalizedString text, final VerbosityStrategy verbosity) {
        setMessage(text);

        verbosity.speak(text.display, !hasAnnounced, Interruptibility.INTERRUPTIBLE);

        hasAnnounced = true;
    }

    public void setMessage(final LocalizedString text) {
        String adjusted = text.speech;

        // For Japanese change the spaces so that they don't create a break
        if (SettingsManager.isInitialized()
                && SettingsManager.getInstance().language.getValue().equals("ja-JP")) {
            final char breakSpace = '\u00A0'; // This has &nbsp; code 160
            // Every ordinary space becomes a no-break space, so the text no longer wraps at those
            // spaces.
            adjusted = adjusted.replace(' ', breakSpace);
        }

        messageView.setText(adjusted);
        messageView.setContentDescription(text.display);

        // Shrink the text on a scratch view until it fits the maximum height
        final TextView tempView = new TextView(getContext());
        tempView.setTypeface(messageView.getTypeface());
        tempView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        tempView.setText(messageView.getText());
        this.fitTextSize(tempView, 0);
        // Only the final size is copied back; measuring on the scratch view leaves messageView
        // untouched until then.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempView.getTextSize());
    }

    /**
     * Measures at full raw screen width with unbounded height. While the view is taller than
     * maxTextHeight, the size is cut by 5% and measured again, at most 13 times. The floor is
     * about 0.95^13 ≈ 0.51 of the start, e.g. 100 px ends no smaller than about 51 px, even if the
     * text is still too tall.
     */
    public final void fitTextSize(final TextView view, final int recursionDepth) {
        view.measure(View.MeasureSpec.makeMeasureSpec(ScreenInfo.rawScreenWidth,
                View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ScreenInfo.rawScreenHeight, View.MeasureSpec.UNSPECIFIED));
        if (maxTextHeight < view.getMeasuredHeight() && recursionDepth < 13) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * .95f);
            fitTextSize(view, recursionDepth + 1);
        }
    }

    /**
     * (true, true) shows a full-size circle with the message anchored at the bottom under it.
     * (false, true) shows a half-size circle and hides the message. (true, false) hides the circle
     * and centres the message. (false, false) hides both. Shows and hides are posted to the UI
     * thread, and a show is skipped when the circle already reports a visible state.
     */
    public void updateLayout(final boolean showProgressCircle, final boolean initialActive) {
        if (showProgressCircle && initialActive) {
            progressCircle.setScaleX(1);
            progressCircle.setScaleY(1);
            setMarginBottom(progressCircle, 15);
            messageView.setVisibility(VISIBLE);

            if (!progressCircle.isVisibleState()) {
                CommonActivity.postToUiThread(new ProgressCircleShower(progressCircle));
            }
            messageView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else if (initialActive) {
            progressCircle.setScaleX(.5f);
            progressCircle.setScaleY(.5f);
            setMarginBottom(progressCircle, 0);

            if (!progressCircle.isVisibleState()) {
                CommonActivity.postToUiThread(new ProgressCircleShower(progressCircle));
            }
            messageView.setVisibility(GONE);
        } else if (showProgressCircle) {
            messageView.setGravity(Gravity.CENTER);
            messageView.setVisibility(VISIBLE);
            CommonActivity.postToUiThread(new ProgressCircleHider(progressCircle));
        } else {
            CommonActivity.postToUiThread(new ProgressCircleHider(progressCircle));
            messageView.setVisibility(GONE);
        }
    }

    /**
     * Works only when the bar has margin layout params, and does nothing otherwise; the value is
     * in raw pixels.
     */
    private void setMarginBottom(final ProgressBar bar, final int bottomMarginPx) {
        final ViewGroup.LayoutParams params = bar.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottomMarginPx;
            bar.requestLayout();
        }
    }
}
