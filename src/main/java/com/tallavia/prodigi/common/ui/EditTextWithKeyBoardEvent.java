/*
 * Text field that intercepts hardware keys before the IME sees them. Back commits the text to
 * keyboardListener and navigates back, Enter and Tab trigger editor actions, and most key-down
 * events are routed straight to onKeyDown. Delete is still applied to the text, but it is reported
 * as consumed.
 */
package com.tallavia.prodigi.common.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.ui.themes.ThemeUtils;
import app.menu2.InputMenuItem;

import com.tallavia.prodigi.common.application.CommonActivity;

public class EditTextWithKeyBoardEvent extends EditText {

	public EditTextWithKeyBoardEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EditTextWithKeyBoardEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Optional; while it is null, Back commit, Ctrl+Enter and Tab/Down handling are skipped and
	 * those keys fall through to the default handling.
	 */
	public InputMenuItem keyboardListener;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first, so the deletion still edits the text before the event is marked
		// consumed.
		boolean back = super.onKeyDown(keyCode, event);

		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			return true;
		}

		return back;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean back = super.onKeyUp(keyCode, event);

		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			return true;
		}

		return back;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Commands are acted on only when the key is released. Down events are handled in the else
		// branch below.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

				// Restore immersive full screen mode
				this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

				// The current text is pushed to the listener before any navigation, so the value
				// is kept even when the screen closes.
				if(keyboardListener != null) {

					final String input = this.getText().toString();
					keyboardListener.setValue(input);

					boolean backPropagated = false;

					CommonActivity activity = CommonActivity.instance;
					if(activity != null) {
						// On the alt flavor with an active IME, Back only hides the keyboard and
						// is not consumed, so it continues to super.onKeyPreIme. Otherwise it
						// triggers the activity's back handling and is consumed.
						if(ThemeUtils.hasAltFlavor() && ((InputMethodManager) CommonActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText()){
							activity.hideKeyboard();
						} else {
							activity.onBackPressed();
							backPropagated = true;
						}
					}

					// If back was propagated mark it as consumed
					if(backPropagated) {
						return true;
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

				// Plain Enter runs the field's own IME action and is always consumed, even when no
				// action is set. Example: imeOptions IME_ACTION_SEARCH (3) |
				// IME_FLAG_NO_FULLSCREEN masks to 3.
				if(!event.isCtrlPressed()) {

					int option = this.getImeOptions() & EditorInfo.IME_MASK_ACTION;

					if (option != 0) this.onEditorAction(option);

					return true;
				}
				else if(keyboardListener != null) {

					// Ctrl+Enter uses the action configured on the listener rather than on this
					// view.
					this.onEditorAction(keyboardListener.imeOptions & EditorInfo.IME_MASK_ACTION);

					return true;
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_TAB || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

				// Tab and D-pad Down move to the next field only when a listener is bound.
				if(keyboardListener != null) {

					this.onEditorAction(EditorInfo.IME_ACTION_NEXT);

					return true;
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// Left and right releases are swallowed here.
				return true;
			}
			return super.onKeyPreIme(event.getKeyCode(), event);
		} else if (event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getKeyCode() != KeyEvent.KEYCODE_TAB &&
				event.getKeyCode() != KeyEvent.KEYCODE_CTRL_LEFT &&
				event.getKeyCode() != KeyEvent.KEYCODE_FUNCTION &&
				(event.getKeyCode() != KeyEvent.KEYCODE_ENTER || this.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE))) {
			// Key-down events bypass the IME except Tab, left Ctrl, Function and Enter. Enter
			// passes through only when the input type is exactly multi-line text; otherwise its
			// down event is swallowed and the release above handles it.
			return onKeyDown(event.getKeyCode(), event);
		}
		// Excluded down events and any other key action are consumed here.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An unfocused, non-clickable field ignores touches entirely and so cannot be focused by
		// tapping.
		if (this.isClickable() || this.isFocused()) {
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}
}
