/*
 * Adds a question text to the banner, with a hold task that only counts ticks and a restyle that
 * also colors the text from the selected scheme.
 */
package com.tallavia.prodigi.common.ui.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference;

public class QuestionBannerView extends AbstractButtonBanner {

  /**
   * Counts up every 100 ms while held, with no other effect, and stops once no listener is set.
   */
  public final Runnable timerRunnable = new Runnable() {

    @Override
    public void run() {
      if (buttonListener == null) {
        return;
      }

      pressCount++;
      handler.postDelayed(timerRunnable, 100);
    }
  };

  public TextView questionText;

  public QuestionBannerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public Runnable createRepeatRunnable() {
    return timerRunnable;
  }

  @Override
  public void refreshLayout() {
    super.refreshLayout();

    // Runs even when the base returns early because styled is false, so questionText must be set
    // first; the color comes from the settings' selected scheme.
    final ColorSchemePreference.ColorScheme s = SettingsManager.getInstance().colorScheme.getSelectedScheme();
    questionText.setTextColor(s.menuBackground);
  }

}
