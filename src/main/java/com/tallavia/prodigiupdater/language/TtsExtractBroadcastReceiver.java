/*
 * Handles a broadcast that carries a ResultReceiver under "voiceResultUri". It first acknowledges
 * with code 101, then replaces the voices directory contents with voice update files found in the
 * local update folders. Each file in that directory is checked against the appcast; files that
 * fail are deleted, and the rest are shared through a FileProvider with read access granted to the
 * package named in the resources. Their URIs go back through the same receiver.
 */
package com.tallavia.prodigiupdater.language;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import androidx.core.content.FileProvider;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.files.FileDeleter;
import app.update.AppcastVerifier;
import app.update.UpdateInfo;
import app.update.sources.VoiceUpdateSource;
import app.update.task.VoicesInstallTask;

import com.tallavia.prodigiupdater.R;
import com.tallavia.prodigiupdater.UpdateCheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TtsExtractBroadcastReceiver extends BroadcastReceiver
{
	public static final String TAG = TtsExtractBroadcastReceiver.class.getName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (intent.hasExtra("voiceResultUri"))
		{
			final ResultReceiver resultReceiver = intent.getParcelableExtra("voiceResultUri");
			// Code 101 is sent at once, before any file work starts.
			resultReceiver.send(101, null);

			final File voicesDirectory = new File(VoicesInstallTask.getVoicesDirectory(context));
			final ArrayList<UpdateInfo> updateInfos = new ArrayList<>();
			final VoiceUpdateSource voiceUpdateSource = new VoiceUpdateSource(context, "prodigi-appcast", null);
			// Each update folder is scanned into the same list.
			for (final String applicationUpdateFolder : UpdateCheck.getApplicationUpdateFolders())
				voiceUpdateSource.scanLocalUpdates(updateInfos, new File(applicationUpdateFolder));

			// If there are voice updates to install
			if (!updateInfos.isEmpty())
			{
				// Remove all voices files, to rewrite them
				final FileDeleter deleter = new FileDeleter(voicesDirectory);
				// Old files are removed only when the directory is under the data directory or
				// external storage; otherwise the failure is logged and the new files are copied
				// over the old ones.
				final String absolutePath = voicesDirectory.getAbsolutePath();
				if (!absolutePath.startsWith(Environment.getDataDirectory().getPath())
						&& !absolutePath.startsWith(Environment.getExternalStorageDirectory().getPath()))
				{
					Log.e(FileDeleter.tag, "Security -> Not allowed to delete this path: " + absolutePath);
				}
				else
					deleter.deleteRecursively(deleter.file, false);

				// Move the new voice files
				for (final UpdateInfo info : updateInfos)
				{
					final File installFile = new File(voicesDirectory, info.filename);
					try
					{
						// The source is deleted only after a successful copy; a failed copy
						// removes the partial target file.
						ZipFileUtils.copyFile(info.getFile(), installFile, null);
						info.getFile().delete();
					}
					catch (final IOException ex)
					{
						ex.printStackTrace();
						installFile.delete();
					}
				}
			}

			final ArrayList<Uri> uris = new ArrayList<>();
			// listFiles returns null when the directory is missing or unreadable, so that case is
			// treated like an empty directory.
			final File[] voicesFiles = voicesDirectory.listFiles();
			if (voicesFiles != null && voicesFiles.length > 0)
			{
				try
				{
					final AppcastVerifier verifier = new AppcastVerifier("prodigi-appcast", context);
					for (final File voiceFile : voicesFiles)
					{
						// Files that fail verification are deleted and skipped, so they are never
						// shared.
						if (!verifier.verifyJar(voiceFile))
						{
							// Remove voice file that is not verified
							Log.w(TAG, "Removing corrupt file " + voiceFile);
							if (!voiceFile.delete())
								Log.w(TAG, "Failed to remove " + voiceFile);
							continue;
						}

						try
						{
							final Uri voiceUri = FileProvider.getUriForFile(context, "com.tallavia.prodigiupdater.fileprovider", voiceFile);
							// The read grant goes to the package named in the resources; a failure
							// here skips that file but keeps the others.
							context.grantUriPermission(context.getResources().getString(R.string.prodigi_package_name),
									voiceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
							uris.add(voiceUri);
						}
						catch (final Exception ex)
						{
							Log.e(TAG, "Error", ex);
						}
					}

					verifier.close();
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
				}
			}

			// RESULT_CANCELED with an empty bundle means no verified voice files are available; RESULT_OK
			// carries their URIs under EXTRA_STREAM.
			if (uris.isEmpty())
				resultReceiver.send(Activity.RESULT_CANCELED, new Bundle());
			else
			{
				final Bundle extra = new Bundle();
				extra.putParcelableArrayList(Intent.EXTRA_STREAM, uris);
				resultReceiver.send(Activity.RESULT_OK, extra);
			}
		}
	}
}
