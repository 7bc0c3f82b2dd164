/*
 * Menu entry that opens its submenu like any SubmenuItem, but its row shows an arrow sized to the
 * text and tinted with the colour scheme. applyTextSize places the arrow in the end
 * compound-drawable slot, and bindText later recolours that same slot, so applyTextSize must have
 * run on a view before bindText reads it.
 */
package app.menu2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.tallavia.prodigiupdater.R;

import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;

public class ArrowMenuItem extends SubmenuItem {

    @Override
    public MenuType getType() {
        // Reporting MENU instead of the inherited MENU_NO_ARROW makes SubmenuItem.getName insert
        // the name into the localized menu announcement.
        return MenuType.MENU;
    }

    @Override
    public TextView applyTextSize(final Context context, final View parent, final int size) {

        final TextView view = super.applyTextSize(context, parent, size);

        Drawable arrowDrawable = context.getResources().getDrawable(R.drawable.arrow);
        // The arrow is a square matching the text size, e.g. size 24 gives bounds of 24 by 24.
        // setCompoundDrawablesRelative draws drawables with the bounds already set, so this call
        // must come first.
        arrowDrawable.setBounds(0, 0, size, size);
        
        view.setCompoundDrawablesRelative(null, null, arrowDrawable, null);
        return view;
    }

    @Override
    public TextView bindText(final View view, final ColorScheme scheme, final boolean highlighted, final boolean selected) {
        final TextView textView = super.bindText(view, scheme, highlighted, selected);

        // The arrow is the end drawable
        final Drawable arrowDrawable = textView.getCompoundDrawablesRelative()[2];

        // Tint it with the scheme color
        arrowDrawable.setColorFilter(scheme.menuBackground, PorterDuff.Mode.SRC_ATOP);
        
        return textView;
    }

    public ArrowMenuItem(final int titleResId) {
        super(titleResId);
    }

    public ArrowMenuItem(final LocalizedString localizedString) {
        super(localizedString);
    }
}
