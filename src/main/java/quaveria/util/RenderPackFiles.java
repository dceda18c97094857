package quaveria.util;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * The date and size of a render pack file kept in the app's files.
 */
public class RenderPackFiles {

	/**
	 * Null when the file does not exist.
	 */
	public static Date getLastModified(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		return file.exists() ? new Date(file.lastModified()) : null;
	}

	public static long getFileSize(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName).length();
	}
}
