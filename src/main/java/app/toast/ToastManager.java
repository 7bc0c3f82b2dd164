/*
 * Shows text in one shared overlay toast and can also speak it. show posts all view work to the UI
 * thread, where it styles the shared ToastView from the current color scheme and shrinks
 * single-line text to fit. It also sets gravity by position, attaches the container or just
 * redraws it, and replaces any pending hide timer. Every call reuses the same static view and
 * timer, so a new toast overwrites one still on screen and restarts its timeout. The speaking
 * variants call show and then speak displayText.speech at once.
 */
package app.toast;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import c.c.b.a.display.BannerLayout;
import c.c.b.a.display.ColorHelper;
import c.c.b.a.display.LayoutManager;
import app.settings.prefs.ColorSchemePreference;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonActivity;

import java.util.Timer;

/**
 * ToastManager displays overlay text popups that are used to notify the user.
 * It can also speak the same text.
 * There is only one level of toasts.
 */
public class ToastManager {

    /**
     * Shared overlay view used by all toasts
     */
    public static final ToastView toastView = new ToastView();

    /**
     * Shows a toast
     *
     * @param displayText text to display
     * @param duration how long to keep the toast on screen
     * @param position position where to display the toast
     */
    public void show(LocalizedString displayText, ToastDuration duration, ToastPosition position) {
        CommonActivity.postToUiThread(new Runnable() {
            @Override
            public void run() {
                String text = displayText.display;
                // Fitting applies to every TOP toast and to single-word text at any position.
                boolean fit = position.equals(ToastPosition.TOP) || (text.split("\\s+").length == 1);

                BannerLayout layout = LayoutManager.getInstance().getLayout();
                float textSize = layout.textSize;
                // Colors are inverted from the menu: menuText fills the background, while
                // menuBackground draws the border and the text.
                GradientDrawable background = new GradientDrawable();
                ColorSchemePreference.ColorScheme scheme = (ColorSchemePreference.ColorScheme) ColorHelper.currentColorScheme();
                background.setColor(scheme.menuText);
                background.setStroke(ToastView.borderWidth, scheme.menuBackground);
                toastView.textView.setBackground(background);
                toastView.textView.setTextColor(scheme.menuBackground);
                toastView.textView.setText(text);
                if (fit) {
                    // Measuring happens on a copy of the view's paint, so trying other sizes
                    // leaves the TextView's own paint unchanged.
                    Paint paint = new Paint(toastView.textView.getPaint());
                    paint.setTextSize(textSize);
                    float measuredWidth = paint.measureText(text);
                    float maxWidth = toastView.textMaxWidth;
                    if (maxWidth < measuredWidth) {
                        // Shrink the text until it fits on a single line
                        float fittedSize = textSize * maxWidth / measuredWidth;
                        paint.setTextSize(fittedSize);
                        for (float width = paint.measureText(text); toastView.textMaxWidth < width; width = paint.measureText(text)) {
                            fittedSize -= 1f;
                            paint.setTextSize(fittedSize);
                        }
                        toastView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize);
                        toastView.textView.setText(text, TextView.BufferType.SPANNABLE);
                    } else {
                        // The text already fits at the layout size, so that size is used
                        // unchanged.
                        toastView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                } else {
                    toastView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                switch(position) {
                    case CENTERED:
                        toastView.container.setGravity(Gravity.CENTER);
                        break;
                    case TOP:
                        toastView.container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        break;
                    case BOTTOM:
                        toastView.container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        break;
                }

                // The container is added to the window only on first show; while it is showing,
                // the text is just redrawn, since the window manager rejects adding a view that is
                // already attached.
                if (!toastView.showing) {
                    toastView.showing = true;
                    toastView.windowManager.addView(toastView.container, toastView.layoutParams);
                } else {
                    toastView.textView.invalidate();
                }
                // The earlier timer is cancelled so an older toast's timeout cannot hide this one
                // early.
                Timer hideTimer = toastView.hideTimer;
                if (hideTimer != null) {
                    hideTimer.cancel();
                    toastView.hideTimer = null;
                }
                // A PERMANENT toast gets no timer and stays until a later timed show schedules a
                // HideToastTask.
                if (duration != ToastDuration.PERMANENT) {
                    toastView.hideTimer = new Timer();
                    toastView.hideTimer.schedule(new HideToastTask(toastView), duration.durationMs);
                }
            }
        });
    }

    /**
     * Shows the display text in the toast and speaks the speech text. Speaking starts right away,
     * while the toast only appears later on the UI thread.
     */
    public void showInterruptible(LocalizedString displayText, ToastDuration duration, ToastPosition position) {
        show(displayText, duration, position);
        SpeechManager.getStrategy().speak(displayText.speech, true, Interruptibility.INTERRUPTIBLE);
    }

    /**
     * Works like showInterruptible, but the caller chooses the speech interruptibility.
     */
    public void showWithScheduling(LocalizedString displayText, ToastDuration duration, ToastPosition position, Interruptibility interruptibility) {
        show(displayText, duration, position);
        SpeechManager.getStrategy().speak(displayText.speech, true, interruptibility);
    }

}
