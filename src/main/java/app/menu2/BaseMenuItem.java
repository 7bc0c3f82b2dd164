/*
 * Provides the shared base for menu rows. It holds a localized title, an optional action and a
 * weak link to the parent container. createView inflates a row of fixed height and sizes its text.
 * bindView then applies colour, font, underline, content description and the touch listener.
 * Subclasses change the layout id, getType and getCurrentTitle. getCurrentTitle is combined with
 * the title for display, speech and equality.
 */
package app.menu2;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.c.b.a.display.BannerLayout;
import c.c.b.a.display.FontManager;
import c.c.b.a.display.LayoutManager;
import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.menu.MenuTouchListener;
import app.menu.MenuTouchProvider;
import app.preferences.Refreshable;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigiupdater.R;
import java.lang.ref.WeakReference;
import java.util.Objects;
import tts.client.TtsClientApi;
import tts.client.TtsServiceClient;
import tts.service.Interruptibility;

public abstract class BaseMenuItem implements MenuItem, Refreshable {

    /**
     * When nonzero, refresh reloads the title from this resource id. When zero, the title set in
     * the constructor is kept.
     */
    public int titleResId = 0;

    public LocalizedString title;

    public MenuItemAction action;

    /**
     * Weak, so a row does not keep its container alive. getParent returns null until setParent is
     * called, or after the container has been collected.
     */
    public WeakReference<MenuContainer> parentRef = new WeakReference<>(null);

    public BaseMenuItem(LocalizedString title, MenuItemAction action) {
        this.title = title;
        this.action = action;
    }

    /**
     * With a null action, getAction falls back to SCROLL_ACTION.
     */
    public BaseMenuItem() {
        title = new LocalizedString("");
        this.action = null;
    }

    public BaseMenuItem(int stringId, MenuItemAction action) {
        titleResId = stringId;
        setTitleRes(stringId);
        this.action = action;
    }

    public int getLayoutId() {
        return R.layout.menu_item;
    }

    public int getTextViewId() {
        return R.id.menu_item_textView;
    }

    public void setTitleRes(int titleResId) {
        title = CommonApplication.resourceHelper.getLocalized(titleResId);
    }

    /**
     * Final, so expandability comes only from getType. It also decides whether
     * getContentDescription uses the sub-menu announcement format.
     */
    final public boolean isExpandable() {
        switch (getType()) {
            case MENU:
            case EXTERNAL_MENU:
            case PREFERENCE_MENU:
            case NETWORK:
                return true;
        }
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public MenuItemAction getOverrideAction() {
        return null;
    }

    @Override
    public MenuItemAction getAction() {
        if (action != null) {
            return action;
        }

        return MenuNavigator.SCROLL_ACTION;
    }

    @Override
    public MenuItemAction getDefaultAction() {
        return MenuNavigator.REFRESH_ACTION;
    }

    @Override
    public String getTitle() {
        LocalizedString currentTitle = getCurrentTitle();
        // With no subtitle, only the title's speech form is returned. Otherwise the title and
        // subtitle are joined with a space, e.g. "Volume" and "5" give "Volume 5".
        if (currentTitle == null || currentTitle.isEmpty()) {
            return getTitleText().speech;
        } else {
            return getTitleText() + " " + currentTitle;
        }
    }

    @Override
    public LocalizedString getTitleText() {
        return title;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        // Passing false inflates without attaching, leaving placement to the parent list.
        final View result = inflater.inflate(getLayoutId(), parent, false);
        final View layout = result.findViewById(R.id.menu_item_layout);

        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        final int t = MenuView.ROW_HEIGHT;
        lp.height = t;
        layout.setLayoutParams(lp);

        // The row height is passed on so that subclasses can size icons to match it.
        applyTextSize(context, result, t);
        return result;
    }


    public TextView applyTextSize(Context context, View result, int t) {
        final BannerLayout bannerLayout = LayoutManager.getInstance().getLayout();
        final TextView tv = (TextView) result.findViewById(getTextViewId());
        // The text size in pixels is the banner layout's margin. The t parameter is unused here
        // but available to overrides.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, bannerLayout.margin);
        return tv;
    }

    @Override
    public void bindView(View view, ColorScheme scheme, boolean useBold, boolean underlined, MenuTouchProvider touchProvider) {
        bindText(view, scheme, useBold, underlined);
        final MenuTouchListener touchListener = touchProvider.getTouchListener();
        view.setBackground(touchListener.listView.topGradient);
        view.setOnTouchListener(touchListener);
    }

    public TextView bindText(View view, ColorScheme scheme, boolean useBold, boolean underlined) {
        final TextView tv = view.findViewById(getTextViewId());
        tv.setTextColor(scheme.menuBackground);
        tv.setText(getDisplayTitle().speech);
        // The description on the row is replaced on every bind, so state text from an earlier bind
        // does not linger.
        view.setContentDescription(getContentDescription());

        // Underlining only applies to bold text; regular text is never underlined
        if (useBold) {
            tv.setTypeface(FontManager.getInstance().currentFontSet().bold);
            if (underlined) {
                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            tv.setTypeface(FontManager.getInstance().currentFontSet().regular);
            tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        return tv;
    }

    public String getContentDescription() {
        if (isExpandable()) {
            // Expandable rows format the sub-menu announcement string with the display title.
            // Other rows use the display title alone.
            final LocalizedString loc = CommonApplication.resourceHelper.getLocalized(R.string.settings_announce_subMenu);
            final String fmt = loc.display;
            return String.format(fmt, getDisplayTitle().display);
        } else {
            return this.getDisplayTitle().display;
        }

    }

    public LocalizedString getDisplayTitle() {
        final LocalizedString currentTitle = getCurrentTitle();
        // getCurrentTitle must not return null here, unlike in getTitle, because isEmpty is called
        // on it directly.
        if (!currentTitle.isEmpty()) {
            return LocalizedString.concat(getTitleText(), " ", currentTitle);
        } else {
            return getTitleText();
        }
    }

    @Override
    public MenuContainer getParent() {
        return this.parentRef.get();
    }


    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseMenuItem)) {
            return false;
        }
        BaseMenuItem other = (BaseMenuItem) o;
        // Equality uses only type and title text, so two rows with the same title and type are
        // equal whatever their action or parent. hashCode uses the same two fields to stay
        // consistent.
        return this.getType() == other.getType() &&
                Objects.equals(this.getTitleText(), other.getTitleText());

    }

    @Override
    public int hashCode() {
        return Objects.hash(getTitleText(), this.getType());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getTitle() + "]";
    }


    /**
     * The API is cast to TtsServiceClient, so any other TtsClientApi implementation fails with a
     * ClassCastException. The full content description is spoken and can be interrupted.
     */
    @Override
    public void speak(TtsClientApi ttsApi, boolean interrupt) {
        ((TtsServiceClient) ttsApi).speak(getContentDescription(), interrupt,
                Interruptibility.INTERRUPTIBLE);
    }

    /**
     * Only the current subtitle is spoken here, not the main title.
     */
    @Override
    public void speakTitle(TtsClientApi ttsApi, boolean interrupt) {
        ((TtsServiceClient) ttsApi).speak(getCurrentTitle().display, interrupt,
                Interruptibility.INTERRUPTIBLE);
    }

    @Override
    public void setParent(MenuContainer parent) {
        this.parentRef = new WeakReference<>(parent);
    }

    public void onRelease() {

    }

    @Override
    public void refresh() {
        // Reloads a resource-based title, for example after a language change. Titles given
        // directly as LocalizedString are left unchanged.
        if (titleResId != 0) {
            setTitleRes(titleResId);
        }
    }
}
