package com.tallavia.prodigi.common.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tallavia.prodigi.common.menu.MenuView;

/**
 * Touch listener for arrow buttons that arms a 500 ms long-press callback on down and cancels it
 * on up.
 */
public class VirtualArrowButtonsView extends LinearLayout implements View.OnTouchListener {

	/**
	 * A handler to delay the long press runnable.
	 */
	public Handler handler = new Handler();

	static {
		// Calculate width and height of the button.
		int dimension = MenuView.ROW_HEIGHT / 13;
	}

	/**
	 * Constructor
	 *
	 * @param context
	 *            The application context.
	 * @param attrs
	 *            The attribute set.
	 */
	public VirtualArrowButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		final int action = motionEvent.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Scheduled after 500 ms; an up event before then removes it so it never runs.
				handler.postDelayed(longPressRunnable, 500);
				break;
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(longPressRunnable);
				break;
		}
		// Returning false lets the touched view still run its normal click handling.
		return false;
	}

	/**
	 * Currently does nothing when the long press fires.
	 */
	public final Runnable longPressRunnable = new Runnable() {
		public void run() {
		}
	};
}
