package com.tallavia.prodigi.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.menu2.ArrowMenuItem;
import app.menu2.InputMenuItem;
import app.menu2.SubmenuItem;
import app.support.SoundPlayer;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.StaticMenuActivity;

import java.util.Objects;

public abstract class EditSettingsActivity extends StaticMenuActivity implements TextView.OnEditorActionListener {
    private final String TAG = this.getClass().getName();
    public String value = "";
    public InputMenuItem editor;

    @Override
    public void setupContent(Bundle savedInstance) {
        // set this result as default.
        setResult(Activity.RESULT_CANCELED);
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (intent.hasExtra("Value")) {
                value = bundle.getString("Value");
            }
        }
        // A missing MenuTitle extra gives -1, which is passed as is to the resource lookup.
        int titleResId = getIntent().getIntExtra("MenuTitle", -1);
        LocalizedString title = CommonApplication.resourceHelper.getLocalized(titleResId);
        // Create the menu
        SubmenuItem menu = new ArrowMenuItem(title);
        // Create the input field, while trying not to have multiple instances of it if they were to be created.
        if (this.editor == null) {
            this.editor = new InputMenuItem(value, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_DONE, this);
            EditText editText = this.editor.editTextRef.get();
            this.editor.setValue(value);
            if (editText != null) {
                editText.setText(value);
            }
        }
        // Filters are set on every call; input is limited to 230 characters and to text that
        // passes the character filter.
        this.editor.filters = new InputFilter[]{filter, new InputFilter.LengthFilter(230)};
        menu.addChild(editor);
        menu.expanded = true;
        menuNavigator.registerMenu(menu);
    }
    /**
     * Custom filter used by the editor.
     * It will filter out some special characters.
     */
    public final InputFilter filter = new InputFilter() {
        /**
         * This method filters out characters.
         * Returns the new text without the filtered characters when any were found.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each listed character is dropped from the new text, whether typed alone, in a word
            // from a soft keyboard or in a paste; text without one is kept as it is.
            if (source != null) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (".*:|/\\?+(){}[]".indexOf(source.charAt(i)) == -1) {
                        kept.append(source.charAt(i));
                    }
                }
                if (kept.length() < end - start) {
                    return kept;
                }
            }
            return source;
        }
    };


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Arrow keys are consumed so they never move focus out of the input field.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
            // Arrow keys are consumed
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && editor.title.isEmpty()) {
            // Nothing left to delete
            feedbackPlayer.play(SoundPlayer.SoundEffect.BEEP_ERROR);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String valueToSubmit = v.getText().toString();
        // Text submitted from the soft keyboard's Done action is trimmed, while the OK path below
        // submits the text unchanged.
        valueToSubmit = valueToSubmit.trim();
        submitText(valueToSubmit);
        return true;
    }

    @Override
    public void handleOkPressed() {
        EditText editText = editor.editTextRef.get();
        final String valueToSubmit = editText.getText().toString();
        submitText(valueToSubmit);
    }

    public abstract void submitText(final String valueToSubmit);

    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(editor);
        // Without a hardware keyboard the field is focused and the soft keyboard is shown so the
        // user can type at once.
        if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
            EditText et = editor.editTextRef.get();
            if (et != null) {
                et.requestFocus();
                ((InputMethodManager) CommonActivity.instance.getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

}
