package app.banner.actions;

import android.util.Log;
import android.view.View;

/**
 * Listener that triggers when the Back button is long held
 */
public class BackLongClickListener implements View.OnLongClickListener {

    public final VirtualBackButton owner;

    public BackLongClickListener(VirtualBackButton owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press closes settings rather than stepping back once.
        Log.i(owner.tag, "Back button long press");
        owner.activity.closeSettings();
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }
}
