/*
 * Shows a yes/no question whose texts are all string resource ids taken from Intent extras. The
 * first option reports result code 102 and the second reports 101 through setResult, and both then
 * finish the activity.
 */
package com.tallavia.prodigi.common.menu.template;

import android.content.Intent;
import android.os.Bundle;

import app.menu2.ChoiceMenuGroup;
import app.menu2.ItemAction;

import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigiupdater.R;

public class QuestionActivity extends StaticMenuActivity {

	@Override
	public void setupContent(Bundle savedInstanceState) {
		Intent intent = getIntent();

		int question = intent.getIntExtra("QuestionInt", -1);
		int installString = intent.getIntExtra("InstallOptionInt", R.string.settings_yes);
		int abortString = intent.getIntExtra("AbortOptionInt", R.string.settings_no);

		ChoiceMenuGroup questionMenu = new ChoiceMenuGroup(-1, question, installString, abortString, false);
		// Unlike the question and option labels, the second line is set only when its extra is
		// present.
		if (intent.hasExtra("QuestionSecondLineInt")) {
			questionMenu.setValueByIndex(intent.getIntExtra("QuestionSecondLineInt", -1));
		}

		questionMenu.firstOption.handler = confirmListener;
		questionMenu.secondOption.handler = declineListener;

		menuNavigator.registerMenu(questionMenu);
	}

	public ItemAction confirmListener = new ItemAction() {
		@Override
		public void run() {
			setResult(102);
			finish();
		}
	};

	public ItemAction declineListener = new ItemAction() {
		@Override
		public void run() {
			setResult(101);
			finish();
			// Only the decline path suppresses the closing animation.
			overridePendingTransition(0, 0);
		}
	};
}
