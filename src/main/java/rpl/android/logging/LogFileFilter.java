/*
 * Accepts any file whose name contains RPL_LOG_ anywhere in it, whatever the directory argument
 * is.
 */
package rpl.android.logging;

import java.io.File;
import java.io.FilenameFilter;

public class LogFileFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String filename)
	{
		boolean selected = false;
		if(filename.contains("RPL_LOG_"))
			selected = true;

		return selected;
	}
}
