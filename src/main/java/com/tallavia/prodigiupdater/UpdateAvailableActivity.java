package com.tallavia.prodigiupdater;

import android.os.Bundle;

import app.update.UpdateStatus;

import com.tallavia.prodigi.common.menu.template.QuestionActivity;

/**
 * Says which updates were found and asks whether to install them: result 102 installs.
 */
public class UpdateAvailableActivity extends QuestionActivity {

	@Override
	public void setupContent(Bundle savedInstanceState) {
		// Written into this screen's own intent before super.setupContent runs, so the extras are
		// in place when the template sets up.
		getIntent().putExtra("QuestionInt", UpdateStatus.getCurrent().messageId)
				.putExtra("InstallOptionInt", R.string.ota_update_install)
				.putExtra("AbortOptionInt", R.string.settings_cancel);
		super.setupContent(savedInstanceState);
	}
}
