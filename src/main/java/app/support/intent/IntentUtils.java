package app.support.intent;

import android.content.Intent;

/**
 * Builds the intents that hand control back to the system setup wizard.
 */
public final class IntentUtils {

    public static final String ACTION_NEXT = "com.android.wizard.NEXT";
    public static final String EXTRA_RESULT_CODE = "com.android.setupwizard.ResultCode";

    private IntentUtils() {
    }

    /**
     * The wizard's "next" intent for the step that was started with {@code wizardIntent}: it
     * carries back the wizard's own extras (script, action, theme, ...) and the step's result.
     */
    public static Intent withResultCode(Intent wizardIntent, int resultCode) {
        Intent next = new Intent(ACTION_NEXT);
        // Copies every extra of the wizard's intent. The result code is put afterwards, so it
        // replaces any result code that was copied.
        next.putExtras(wizardIntent);
        next.putExtra(EXTRA_RESULT_CODE, resultCode);
        return next;
    }
}
