/*
 * Menu item action that closes the language selection activity by calling finish on it when run.
 */
package app.updater.language;

import app.menu2.ItemAction;

import com.tallavia.prodigiupdater.language.LanguageSelectionActivity;

public class FinishLanguageSelectionAction implements ItemAction {

    public final LanguageSelectionActivity activity;

    public FinishLanguageSelectionAction(LanguageSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
