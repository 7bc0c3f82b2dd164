/*
 * Accepts any file whose name is at least one character followed by ".zip" in any case:
 * "Voice.ZIP" passes, ".zip" does not.
 */
package app.update.task;

import com.tallavia.updateservice.service.UpdateCheckService;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class ZipArchiveFilter implements FileFilter {

	/** Regex for the file name */
	public final Pattern zipPattern = Pattern.compile("(?i).+\\.zip\\z");

	/**
	 * The argument is not stored or read.
	 */
	public ZipArchiveFilter(UpdateCheckService updateCheckService) {}

	@Override
	public boolean accept(File pathname) {
		return zipPattern.matcher(pathname.getName()).matches();
	}
}
