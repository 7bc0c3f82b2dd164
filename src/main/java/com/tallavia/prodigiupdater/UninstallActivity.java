/*
 * Builds a queue of package names from the branch's apps and asks the user to confirm. On confirm,
 * the packages are removed one at a time through the system uninstaller, and each successful
 * result starts the next removal. An empty queue opens UpdateActivity with BackReleaseAction; any
 * uninstall that does not return RESULT_OK ends the chain.
 */
package com.tallavia.prodigiupdater;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.menu2.ItemAction;
import app.update.UpdateInfo;

import com.tallavia.prodigi.common.menu.template.QuestionActivity;

import java.util.ArrayList;

/**
 * Going back to Release: the apps of the branch ("appsToUninstall", package in description) are
 * uninstalled one after the other, then their Release builds are installed.
 */
public class UninstallActivity extends QuestionActivity {

	public static final int UNINSTALL_REQUEST = 4521;
	public final ArrayList<String> packages = new ArrayList<String>();

	@Override
	public void setupContent(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		ArrayList<UpdateInfo> apps = (ArrayList<UpdateInfo>) getIntent().getSerializableExtra("appsToUninstall");
		if (apps != null) {
			for (UpdateInfo app : apps) {
				// System packages have no package name; this app cannot remove itself
				if (app.description != null && !app.description.isEmpty() && !app.description.equals(getPackageName())) {
					packages.add(app.description);
				}
			}
		}
		getIntent().putExtra("QuestionInt", R.string.ota_update_uninstall_question)
				.putExtra("InstallOptionInt", R.string.ota_update_install)
				.putExtra("AbortOptionInt", R.string.settings_cancel);
		confirmListener = new ItemAction() {
			@Override
			public void run() {
				uninstallNext();
			}
		};
		super.setupContent(savedInstanceState);
	}

	public void uninstallNext() {
		// Example: with no apps, or only system entries, the first confirm goes straight to
		// UpdateActivity.
		if (packages.isEmpty()) {
			Intent update = new Intent(this, UpdateActivity.class);
			update.putExtra("BackReleaseAction", true);
			startActivity(update);
			finish();
			return;
		}
		// remove(0) takes the head of the list, so the queue shrinks by one per uninstall.
		Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packages.remove(0)));
		// Makes the uninstaller return a result, so onActivityResult can start the next removal.
		uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		startActivityForResult(uninstall, UNINSTALL_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == UNINSTALL_REQUEST) {
			if (resultCode == RESULT_OK) {
				uninstallNext();
			} else {
				// Packages not yet reached stay installed, and no update starts.
				finish();
			}
		}
	}
}
