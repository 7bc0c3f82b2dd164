package app.menu2;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import app.menu.MenuTouchProvider;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.ui.themes.ThemeUtils;
import tts.service.Interruptibility;

/**
 * Password field with a show/hide button; the spoken value is a length announcement rather than
 * the text.
 */
public class PasswordMenuItem extends InputMenuItem implements View.OnClickListener, View.OnLongClickListener {

    /**
     * True while the hidden state still has to be applied on the next bind; it is cleared
     * afterwards.
     */
    public boolean hiddenStatePending = true;

    public PasswordMenuItem(final int nameResId, final TextView.OnEditorActionListener editorActionListener) {
        super(nameResId, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.IME_ACTION_DONE, editorActionListener);
    }

    /**
     * Overridden to empty so typed password characters are never spoken as they change.
     */
    @Override
    public void attachTextChangeSpeaker(final EditText editText) {
        // No text change speaker for password items
    }

    @Override
    public void bindView(final View view, final ColorScheme scheme, final boolean highlighted, final boolean selected,
            final MenuTouchProvider touchProvider) {
        super.bindView(view, scheme, highlighted, selected, touchProvider);

        final ImageButton button = view.findViewById(R.id.password_visibility_button);

        // The layout may have no visibility button
        if (button == null) {
            // Without the button, the hidden state and the button icons are never applied.
            return;
        }
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);

        final EditText editText = editTextRef.get();
        
        // On the first bind, the password is hidden
        if (hiddenStatePending) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            button.setContentDescription(CommonApplication.resourceHelper.getLocalized(R.string.password_show).display);
            button.setImageDrawable((Drawable) button.getTag(R.drawable.password_hidden_normal));
            // Re-setting the input type can move the caret, so the current selection is applied
            // again.
            editText.setInputType(inputType);
            editText.setSelection(editText.getSelectionStart(), editText.getSelectionEnd());
            hiddenStatePending = false;
        }
        

        // Only if the valueSource has changed for this view, rebuild the icons.
        if (SettingsManager.getInstance().hasChanged(SettingsManager.getInstance().colorScheme, view)) {
            // Construct the drawables.
            final Drawable hiddenDrawable =
                    createToggleDrawable(R.drawable.password_hidden_normal, R.drawable.password_hidden_pressed);
            final Drawable visibleDrawable =
                    createToggleDrawable(R.drawable.password_visible_normal, R.drawable.password_visible_pressed);

            button.setTag(R.drawable.password_hidden_normal, hiddenDrawable);
            button.setTag(R.drawable.password_visible_normal, visibleDrawable);

            // Based on the type of the password, we set the image and the description.
            final int contentDescription;
            // Compared against the visible-password text type, the value onClick assigns; any other
            // type is treated as hidden.
            if (inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                button.setImageDrawable(hiddenDrawable);
                contentDescription = R.string.password_show;
            } else {
                button.setImageDrawable(visibleDrawable);
                contentDescription = R.string.password_hide;
            }
            button.setContentDescription(CommonApplication.resourceHelper.getLocalized(contentDescription).display);
        }
        
        // Records the value source so the next bind of this view can skip rebuilding the
        // drawables.
        SettingsManager.getInstance().recordValue(SettingsManager.getInstance().colorScheme, view);
    }

    @Override
    public void setValue(final String value) {
        if (value != null) {
            // Display keeps the real text; speech gets only the length formatted into
            // input_length.
            String valueAnnouncement = String.format(
                    CommonApplication.resourceHelper.getPlainString(R.string.input_length), value.length());

            this.value = new LocalizedString(value, valueAnnouncement);
        }
    }

    /**
     * Creates a selector which changes the drawable based on pressed state
     * 
     * @param normalId normal resource identifier
     * @param pressedId pressed resource identifier
     * @return a drawable
     */
    public final Drawable createToggleDrawable(final int normalId, final int pressedId) {
        final Drawable normal = ThemeUtils.createTintedDrawable(normalId, true, true);
        final Drawable pressed = ThemeUtils.createTintedDrawable(pressedId, true, true);
        final StateListDrawable result = new StateListDrawable();
        // The pressed state goes first: StateListDrawable uses the first matching entry, and the
        // empty state set matches everything.
        result.addState(new int[] { android.R.attr.state_pressed }, pressed);
        result.addState(new int[] {}, normal);
        return result;
    }

    @Override
    public MenuType getType() {
        return MenuType.PASSWORD;
    }

    @Override
    public int getLayoutId() {
        return R.layout.menu_input_password;
    }

    @Override
    public int getEditTextId() {
        return R.id.menu_password_item_editText;
    }

    @Override
    public void onClick(final View view) {
        // toggle password visibility
        final EditText editText = editTextRef.get();
        if (editText != null) {
            final ImageButton button = (ImageButton) view;
            // The selection is saved because changing the input type resets it.
            final int startSel = editText.getSelectionStart();
            final int endSel = editText.getSelectionEnd();
            final int contentDescription;
            final Drawable buttonIcon;

            if (inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                // The visible state is a text class with the visible-password variation, which is
                // what the comparisons above expect.
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                contentDescription = R.string.password_hide;
                buttonIcon = (Drawable) button.getTag(R.drawable.password_visible_normal);

            } else {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                contentDescription = R.string.password_show;
                buttonIcon = (Drawable) button.getTag(R.drawable.password_hidden_normal);
            }
            button.setContentDescription(CommonApplication.resourceHelper.getLocalized(contentDescription).display);
            button.setImageDrawable(buttonIcon);
            editText.setInputType(inputType);
            editText.setSelection(startSel, endSel);

        }
    }

    @Override
    public boolean onLongClick(final View view) {
        final EditText editText = editTextRef.get();
        if (editText != null) {
            refreshValue(editText);
        }

        // speak the password between the RmS speech tags
        SpeechManager.getStrategy().speak(
                "\\RmS=1\\ " + this.value.speech + "\\RmS=0\\", true, Interruptibility.INTERRUPTIBLE);

        return true;
    }
}
