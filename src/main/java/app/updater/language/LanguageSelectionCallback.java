package app.updater.language;

import app.menu2.ItemAction;

import com.tallavia.prodigiupdater.language.LanguageSelectionActivity;

/**
 * Menu action that just closes the language selection screen.
 */
public class LanguageSelectionCallback implements ItemAction {

    public final LanguageSelectionActivity activity;

    public LanguageSelectionCallback(LanguageSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
