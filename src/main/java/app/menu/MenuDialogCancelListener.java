/*
 * On dialog cancel, asks the held activity to run transition 4. The public fields are filled in
 * after construction, and activity must be set before a cancel arrives.
 */
package app.menu;

import android.app.Dialog;
import android.content.DialogInterface;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.menu.AccessibleDialog;

public class MenuDialogCancelListener implements DialogInterface.OnCancelListener {
    public CommonActivity activity;
    public AccessibleDialog dialog;
    public Dialog androidDialog;

    public MenuDialogCancelListener() {
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.runTransition(4);
    }
}
