/*
 * Gives menu rows brief press feedback: on touch down the row shows the list's bottom gradient,
 * then after 250 ms it switches to the top gradient.
 */
package app.menu;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.tallavia.prodigi.common.menu.MenuListView;

public class MenuTouchListener implements View.OnTouchListener {
    public final MenuListView listView;

    public MenuTouchListener(MenuListView listView) {
        this.listView = listView;
    }

    public boolean onTouch(final View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackground(this.listView.bottomGradient);
            // Restore the normal background shortly after the press
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable background = view.getBackground();
                    MenuListView owner = MenuTouchListener.this.listView;
                    // Swaps only if the background is still the bottom gradient, so a background
                    // changed in the meantime is left alone.
                    if (background == owner.bottomGradient) {
                        view.setBackground(owner.topGradient);
                    }
                }
            }, 250L);
        }

        // Returning false leaves the event unconsumed, so the view's other touch handling still
        // runs.
        return false;
    }
}
