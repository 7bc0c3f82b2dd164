package app.menu;

import android.view.MotionEvent;
import android.view.View;

import com.tallavia.prodigi.common.menu.MenuListView;

/**
 * Applies the press feedback to the focused row of the parent list instead of the view that was
 * touched.
 */
public class MenuParentTouchListener extends MenuTouchListener {
    public MenuParentTouchListener(MenuListView listView) {
        super(listView);
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        MenuListView parent = (MenuListView) view.getParent();
        // The current position minus the first visible one gives the child's index among visible
        // rows, and panOffset accounts for leading non-item children.
        int i = parent.getTopVisiblePosition() - parent.getFirstVisiblePosition();
        View child = parent.getChildAt(parent.panOffset + i);
        super.onTouch(child, motionEvent);

        return false;
    }
}
