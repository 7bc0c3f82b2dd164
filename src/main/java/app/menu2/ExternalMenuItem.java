/*
 * An action row marked with an arrow at its end edge. The arrow is added once when the view is
 * created and re-tinted with the scheme's colour on every bind.
 */
package app.menu2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.settings.prefs.ColorSchemePreference.ColorScheme;
import com.tallavia.prodigiupdater.R;

public class ExternalMenuItem extends ActionMenuItem {

    public ExternalMenuItem(int titleResId) {
        super(titleResId);
    }

    @Override
    public TextView applyTextSize(Context context, View result, int t) {
        final TextView tv =  super.applyTextSize(context, result, t);

        Drawable pDrawable = context.getResources().getDrawable(R.drawable.arrow);
        // The arrow is sized t by t, where t is the row height passed from createView.
        pDrawable.setBounds(0, 0, t, t);
        tv.setCompoundDrawablesRelative(null, null, pDrawable, null);

        return tv;
    }

    @Override
    public TextView bindText(View view, ColorScheme scheme, boolean useBold, boolean underlined) {
        final TextView tv = super.bindText(view, scheme, useBold, underlined);

        // Index 2 of the relative compound drawables is the end slot. This relies on applyTextSize
        // having placed the arrow there when the view was created.
        final Drawable drawable = tv.getCompoundDrawablesRelative()[2];
        drawable.setColorFilter(scheme.menuBackground, PorterDuff.Mode.SRC_ATOP);
        return tv;
    }

    @Override
    public MenuType getType() {
        return MenuType.EXTERNAL_MENU;
    }

}
