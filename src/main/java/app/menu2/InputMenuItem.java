/*
 * Shows a menu row with an optional title above an editable field, and keeps the typed text in
 * value, which the menu reads back through getCurrentTitle. createView builds the row once, sizes
 * the text and adds a speaking text watcher. bindView runs on each bind: it restyles the field,
 * registers this item as its editor, focus and keyboard listener, and refills it from value.
 * Choosing the row through getDefaultAction sets focusPending, and the next bindView consumes that
 * flag to place the cursor and focus the field. The field is reached only through the weak
 * reference stored in bindView, so handlers that read it skip the value refresh when it is empty.
 */
package app.menu2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.menu.MenuListView;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigi.common.ui.EditTextWithKeyBoardEvent;
import com.tallavia.prodigiupdater.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import c.c.b.a.display.ColorHelper;
import c.c.b.a.display.LayoutManager;
import c.c.b.a.display.Marker;
import c.c.b.a.display.ScreenInfo;
import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.menu.MenuTouchListener;
import app.menu.MenuTouchProvider;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.speech.verbosity.TextChangeSpeaker;
import app.ui.themes.ThemeUtils;

/**
 * Menu item that shows an editable text field under an optional title; the entered text is kept in
 * value and re-read on every editor action and focus change.
 */
public class InputMenuItem extends BaseMenuItem
        implements TextView.OnEditorActionListener, Marker, View.OnFocusChangeListener {
    public static final String TAG = InputMenuItem.class.getName();

    /**
     * Set as the field's hint on each bind.
     */
    public final String hint;

    /**
     * Optional callback that receives each editor action after value has been refreshed; when it
     * is null, onEditorAction reports the action as not handled.
     */
    public final TextView.OnEditorActionListener editorActionListener;

    /**
     * Applied to the field on every bind and left mutable, so a subclass can change it between
     * binds, as the password item does to switch visibility.
     */
    public int inputType;

    public int imeOptions;

    /**
     * The current value, usually the text entered in the field.
     */
    public LocalizedString value = LocalizedString.EMPTY;

    /**
     * Applied only when non-null; while it is null, the field keeps whatever filters it already
     * has.
     */
    public InputFilter[] filters;

    /**
     * Starts empty, so get() returns null until bindView stores the field; because the reference
     * is weak, it can read null again once nothing else holds the field.
     */
    public WeakReference<EditTextWithKeyBoardEvent> editTextRef = new WeakReference<EditTextWithKeyBoardEvent>(null);

    /**
     * Set by getDefaultAction and cleared by the next bindView, so the cursor move and focus
     * request happen once per activation.
     */
    public boolean focusPending = false;

    /**
     * Creates a new input menu
     * @param titleId the title id
     * @param hint the hint to display
     * @param inputType the input type
     * @param imeOptions the options for the input method
     * @param editorActionListener the callback to notify when 'ok' is pressed.
     */
    public InputMenuItem(final int titleId, final String hint, final int inputType, final int imeOptions,
            final TextView.OnEditorActionListener editorActionListener) {
        // This form passes a null action to the base class, while the untitled form below passes
        // the no-op action.
        super(titleId, null);
        this.hint = hint;
        this.inputType = inputType;
        this.editorActionListener = editorActionListener;
        this.imeOptions = imeOptions;
    }

    /**
     * Creates a new input menu.
     * @param hint the hint to display
     * @param inputType the input type
     * @param imeOptions the options for the input method
     * @param editorActionListener the callback to notify when 'ok' is pressed.
     */
    public InputMenuItem(final String hint, final int inputType, final int imeOptions,
            final TextView.OnEditorActionListener editorActionListener) {
        // The title is the shared EMPTY string, so bindText hides the title label for rows built
        // this way.
        super(LocalizedString.EMPTY, MenuNavigator.NO_OP_ACTION);
        this.hint = hint;
        this.inputType = inputType;
        this.editorActionListener = editorActionListener;
        this.imeOptions = imeOptions;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindView(final View view, final ColorScheme scheme, final boolean highlighted, final boolean selected,
            final MenuTouchProvider touchProvider) {

        bindText(view, scheme, highlighted, selected);

        // Customize the edit text view
        final EditTextWithKeyBoardEvent editText =
                view.findViewById(this.getEditTextId());

        // Store a weak reference to the edit text
        editTextRef = new WeakReference<EditTextWithKeyBoardEvent>(editText);

        // The text uses the scheme's menu background colour. The hint and background keep its RGB
        // bits and replace the alpha with 0x66 and 0x30, e.g. 0xFF112233 gives a hint colour of
        // 0x66112233.
        editText.setTextColor(scheme.menuBackground);
        editText.setHintTextColor(0x66000000 | (scheme.menuBackground & 0x00FFFFFF));
        editText.setHint(hint);
        // View background
        editText.setBackgroundColor(0x30000000 | (scheme.menuBackground & 0x00FFFFFF));
        editText.setHighlightColor(ColorHelper.evaluateColor(scheme));

        editText.setInputType(inputType);
        // The field is clickable only when the current speech strategy does not treat the parent
        // menu as speakable.
        editText.setClickable(!SpeechManager.getStrategy().isSpeakable(this.getParent()));
        editText.setImeOptions(imeOptions);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        if (filters != null) {
            editText.setFilters(filters);
        }
        // Set the editText cursor color using the color chosen
        // on the cursor color settings.
        try {
            // Sets the private cursor drawable resource through reflection, choosing the drawable
            // from the locator colour setting. A setting value outside the switch leaves the
            // cursor unchanged. Any exception, such as the field not being found, is swallowed, so
            // binding continues.
            final Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            final int cursorColorChosen = SettingsManager.getInstance().locatorColor.getValue();
            switch (cursorColorChosen) {
                case 0:
                    f.set(editText, R.drawable.edit_cursor_red);
                    break;
                case 6:
                    f.set(editText, R.drawable.edit_cursor_blue);
                    break;
                case 5:
                    f.set(editText, R.drawable.edit_cursor_green);
                    break;
                case 2:
                    f.set(editText, R.drawable.edit_cursor_yellow);
                    break;
                case 1:
                    f.set(editText, R.drawable.edit_cursor_hw_orange);
                    break;
                case 4:
                    f.set(editText, R.drawable.edit_cursor_light_blue);
                    break;
                case 3:
                    f.set(editText, R.drawable.edit_cursor_purple);
                    break;
            }
        } catch (final Exception e) {
        }
        // With these three registrations, every editor action and focus change on the field goes
        // through onEditorAction and onFocusChange, which copy the field text back into value.
        editText.setOnEditorActionListener(this);
        editText.setOnFocusChangeListener(this);
        editText.keyboardListener = this;
        // Refills the field from value's speech text, so the row shows the stored entry after each
        // bind.
        editText.setText(value.speech);

        // Bind touch listener
        final MenuTouchListener listener = touchProvider.getTouchListener();
        // The background and touch listener come from the provider's list view, so this row
        // handles touches the same way as the other rows in that list.
        view.setBackground(listener.listView.topGradient);
        view.setOnTouchListener(listener);

        if (focusPending) {
            focusPending = false;
            // Puts the cursor after the last character, e.g. the text "abc" gives selection 3,
            // before focus is requested.
            editText.setSelection(editText.getText().length());

            // When the field is not in a window yet and the alternate flavor is off, focus and the
            // soft keyboard are requested after a 5 ms post. Otherwise focus is requested at once,
            // and onFocusChange may then show the keyboard.
            if (!editText.isAttachedToWindow() && !ThemeUtils.hasAltFlavor()) {
                // The view is not attached yet: request the focus and show the keyboard a few milliseconds later.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();
                        final InputMethodManager imm =
                                (InputMethodManager) CommonActivity.instance.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 5);
            } else {
                editText.requestFocus();
            }
        }
    }

    @Override
    public boolean activate(final boolean autoRepeat) {
        // Only with the alternate flavor, for a focused edit text
        if (ThemeUtils.hasAltFlavor()) {
            // Only in the alternate flavor and only for a field that already has focus: activate
            // requests focus from touch, shows the keyboard and returns true as handled. Every
            // other case returns false.
            final EditText editText = editTextRef.get();
            if (editText != null && editText.hasFocus()) {
                editText.requestFocusFromTouch();
                // Show keyboard
                final InputMethodManager imm =
                        (InputMethodManager) CommonActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                return true;
            }
        }

        return false;
    }

    @Override
    public TextView bindText(final View view, final ColorScheme scheme, final boolean highlighted,
            final boolean selected) {
        // After the base styling, the label text is replaced with the title's speech string, which
        // decides visibility below.
        final TextView textView = super.bindText(view, scheme, highlighted, selected);
        
        // Hide the title if there's no title.
        textView.setText(title.speech);
        final ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // An empty title collapses the label to zero width and GONE so the field fills the row;
        // any text restores WRAP_CONTENT width and VISIBLE.
        if (TextUtils.isEmpty(textView.getText())) {
            textView.setVisibility(View.GONE);
            layoutParams.width = 0;
        } else {
            textView.setVisibility(View.VISIBLE);
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    public void attachTextChangeSpeaker(final EditText editText) {
        // Each call adds another speaker. createView calls it once per created view, and an
        // overriding subclass can add none.
        editText.addTextChangedListener(new TextChangeSpeaker());
    }

    public void setValue(final String value) {
        // Null input is ignored and the previous value is kept; otherwise the same string is used
        // for both speech and display.
        if (value != null) {
            this.value = new LocalizedString(value, value);
        }
    }

    public void refreshValue(final EditText editText) {
        // Goes through setValue, so a subclass that overrides setValue also decides how refreshed
        // text is stored.
        setValue(editText.getText().toString());
    }

    @Override
    public MenuItemAction getDefaultAction() {
        // Only raises the flag; the cursor move and focus request themselves happen in the next
        // bindView.
        focusPending = true;

        return MenuNavigator.REFRESH_ACTION;
    }

    @Override
    public View createView(final Context context, final LayoutInflater inflater, final ViewGroup listView) {
        final View view = super.createView(context, inflater, listView);
        final EditText editText = view.findViewById(this.getEditTextId());

        // The text size in pixels is half the layout margin, e.g. a margin of 40 gives 20 px text.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.getInstance().getLayout().margin * 0.5f);
        attachTextChangeSpeaker(editText);

        // Attach focus event handler to the editText if not in single click mode.
        final MenuListView menuList = (MenuListView) listView;
        // The list must be a MenuListView for the cast above. When panning is off, touching the
        // title label focuses the field.
        if (!menuList.isPanningEnabled()) {
            view.findViewById(R.id.menu_item_textView)
                    .setOnTouchListener(new FocusOnTouchListener(editText));
        }

        return view;
    }

    @Override
    public MenuType getType() {
        return MenuType.INPUT;
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int id, final KeyEvent event) {
        // value is refreshed before the callback, so the listener can read the latest text through
        // value or getCurrentTitle.
        final EditText editText = this.editTextRef.get();
        if (editText != null) {
            refreshValue(editText);
        }

        if (editorActionListener != null) {
            return editorActionListener.onEditorAction(textView, id, event);
        }

        return false;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        final EditText editText = editTextRef.get();
        if (editText != null) {
            refreshValue(editText);

            // Show the soft keyboard only when the raw screen height differs from the screen height.
            if (hasFocus && editText.isAttachedToWindow()
                    && (ScreenInfo.rawScreenHeight != ScreenInfo.screenHeight)) {
                // The keyboard is shown only on gaining focus, only while attached, and only when
                // the raw screen height differs from the screen height; losing focus still
                // refreshes value.
                final InputMethodManager imm =
                        (InputMethodManager) CommonActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public LocalizedString getCurrentTitle() {
        // The menu reports the entered value, not the title, as this row's current title.
        return value;
    }

    @Override
    public int getLayoutId() {
        return R.layout.menu_input;
    }

    @Override
    public int getTextViewId() {
        return R.id.menu_item_textView;
    }

    public int getEditTextId() {
        return R.id.menu_item_editText;
    }

    @Override
    public boolean isSelectable() {
        // Returning true makes SubmenuItem.addChild count this row in inputCount.
        return true;
    }

    @Override
    public boolean toggle(final boolean reverse) {
        // No op
        return false;
    }

    /**
     * Touch listener that attempts to focus the edit text when touching the menu.
     */
    public static class FocusOnTouchListener implements View.OnTouchListener {

        public final EditText editText;

        public FocusOnTouchListener(final EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Returning false leaves the touch unconsumed, so the label's other touch handling
            // still runs after focus is requested.
            editText.requestFocus();
            return false;
        }
    }
}
