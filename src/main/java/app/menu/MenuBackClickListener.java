/*
 * Routes a click to the back handling of the activity held by the shared cancel listener, whose
 * activity must be set first.
 */
package app.menu;

import android.view.View;

public class MenuBackClickListener implements View.OnClickListener {
    public final MenuDialogCancelListener dialogHolder;

    public MenuBackClickListener(MenuDialogCancelListener dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    public void onClick(View view){
        this.dialogHolder.activity.onBackPressed();
    }
}
