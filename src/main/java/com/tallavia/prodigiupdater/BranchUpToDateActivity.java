package com.tallavia.prodigiupdater;

import android.content.Intent;
import android.os.Bundle;

import app.menu2.ChoiceMenuGroup;
import app.menu2.ItemAction;
import app.ui.themes.ThemeUtils;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.StaticMenuActivity;

/**
 * Up to date on a branch other than Release: says so, and offers to go back to Release.
 * "intent_extra" (the setup wizard's next step) is started when the screen is dismissed.
 */
public class BranchUpToDateActivity extends StaticMenuActivity {

	@Override
	public void setupContent(Bundle savedInstanceState) {
		ChoiceMenuGroup question = new ChoiceMenuGroup(-1,
				CommonApplication.resourceHelper.getFormatted(R.string.ota_update_system_up_to_date_branch,
						ThemeUtils.getUpdateChannel(this)),
				R.string.settings_ok, R.string.ota_update_back_to_release, true);
		// OK dismisses the screen and continues the wizard. The second option starts a check back
		// to Release.
		question.firstOption.handler = dismissListener;
		question.secondOption.handler = backToReleaseListener;
		menuNavigator.registerMenu(question);
		menuNavigator.showMenu(question, true);
	}

	public ItemAction dismissListener = new ItemAction() {
		@Override
		public void run() {
			// Without this extra, the screen just closes.
			Intent next = getIntent().getParcelableExtra("intent_extra");
			if (next != null) {
				startActivity(next);
			}
			finish();
		}
	};

	public ItemAction backToReleaseListener = new ItemAction() {
		@Override
		public void run() {
			Intent check = new Intent(BranchUpToDateActivity.this, UpdateCheckActivity.class);
			check.putExtra("BackReleaseAction", true);
			// The screen closes after starting the check, so going back does not return here.
			startActivity(check);
			finish();
		}
	};
}
