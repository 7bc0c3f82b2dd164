/*
 * Shows a one-button info dialog whose message and button label come from the launching Intent.
 * The message may arrive as literal text or as a string resource id, and an optional second line
 * is read by index. Pressing the button runs dismissListener, which can launch a follow-up
 * activity carried in the same Intent before closing this one.
 */
package com.tallavia.prodigi.common.menu.template;

import android.content.Intent;
import android.os.Bundle;

import app.menu2.ItemAction;
import app.menu2.SingleActionGroup;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigiupdater.R;

public class InfoDialogActivity extends StaticMenuActivity {

	@Override
	public void setupContent(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The raw extra is fetched only to test its type, so the same key can carry either text or
		// a resource id.
		Object messageStringExtra = intent.getExtras().get("MessageString");
		int messageSecondLine;
		int okText = intent.getIntExtra("OkString", R.string.settings_ok);

		SingleActionGroup info;

		if(messageStringExtra instanceof String) {
			LocalizedString message = new LocalizedString(intent.getStringExtra("MessageString"));
			info = new SingleActionGroup(message,okText);
		}
		else {
			// Any non-String value, including an absent extra, is read as an int; getIntExtra
			// falls back to -1 when it is missing or not an int.
			int messageID = intent.getIntExtra("MessageString", -1);
			info = new SingleActionGroup(messageID,okText);
		}

		// Defaults to -1 when no second line was supplied.
		messageSecondLine = intent.getIntExtra("MessageStringSecondLine",-1);
		info.setValueByIndex(messageSecondLine);
		info.actionItem.handler = dismissListener;

		menuNavigator.registerMenu(info);
	}

	public ItemAction dismissListener = new ItemAction() {
		@Override
		public void run() {
			Intent intent = getIntent();

			// The chained activity is started before finish() so it opens straight after this
			// dialog closes.
			Intent finalIntent = intent.getParcelableExtra("intent_extra");
			if (finalIntent != null) {
				startActivity(finalIntent);
			}

			finish();
		}
	};
}
