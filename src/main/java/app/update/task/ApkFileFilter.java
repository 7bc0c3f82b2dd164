/*
 * Accepts any file whose name is at least one character followed by ".apk" in any letter case;
 * directories are not excluded.
 */
package app.update.task;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class ApkFileFilter implements FileFilter {
	
	/** Regex for the file name */
	public final Pattern apkPattern = Pattern.compile("(?i).+\\.apk\\z"); 

    @Override
    public boolean accept(File pathname) {
    	return apkPattern.matcher(pathname.getName()).matches();
    }
 
}
