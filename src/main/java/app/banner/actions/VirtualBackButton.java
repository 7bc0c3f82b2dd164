/*
 * Handles a virtual Back click in a fixed order: suppress taps on the activity's input helper,
 * clear accessibility focus from the clicked view, then call the activity's onBackPressed.
 */
package app.banner.actions;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tallavia.prodigi.common.application.CommonActivity;

public class VirtualBackButton {

    public final String tag = VirtualBackButton.class.getName();
    public final CommonActivity activity;

    public VirtualBackButton(CommonActivity activity) {
        this.activity = activity;
    }

    public void onVirtualBackButtonClicked(View v) {
        activity.getInputHelper().suppressTaps();
        v.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        activity.onBackPressed();
    }
}
