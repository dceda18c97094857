package quaveria.reader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

/**
 * Saves downloaded certificate files in the app's downloads folder on external storage. Made with
 * the context whose folder is used.
 */
public class CertificateSaver {

	private static Context context;

	public CertificateSaver(Context context) {
		CertificateSaver.context = context;
	}

	/**
	 * The saved file, or null when it could not be written.
	 */
	public static File saveFile(String fileName, byte[] data) {
		try {
			File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			return file;
		} catch (Exception e) {
			Timber.e(e, "Unable to save %s", fileName);
			return null;
		}
	}
}
