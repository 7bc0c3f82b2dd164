/*
 * Accepts file names that start with "appcast" and end with "xml", so "appcast.xml" and
 * "appcast_2.xml" both pass.
 */
package app.update.task;

import com.tallavia.updateservice.service.UpdateCheckService;

import java.io.File;
import java.io.FilenameFilter;

public class AppcastFilenameFilter implements FilenameFilter {
	
	public final String[] nameParts;

	public AppcastFilenameFilter(UpdateCheckService updateCheckService) {
		// Splitting on a literal dot gives exactly two parts, "appcast" and "xml", which accept
		// reads as indexes 0 and 1.
		nameParts = "appcast.xml".split("\\.");
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith(nameParts[0]) && filename.endsWith(nameParts[1]);
	}

}
