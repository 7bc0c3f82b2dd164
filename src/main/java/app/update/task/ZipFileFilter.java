/*
 * Accepts any file whose name is at least one character followed by ".zip" in any letter case.
 */
package app.update.task;

import com.tallavia.updateservice.service.UpdateCheckService;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class ZipFileFilter implements FileFilter {
	
	public final Pattern zipPattern = Pattern.compile("(?i).+\\.zip\\z");

	public ZipFileFilter(UpdateCheckService updateCheckService) {}

	@Override
	public boolean accept(File pathname) {
		// Only the name is tested, so a directory named "x.zip" is accepted too.
		return zipPattern.matcher(pathname.getName()).matches();
	}
}
