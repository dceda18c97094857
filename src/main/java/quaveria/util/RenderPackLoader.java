package quaveria.util;

import android.content.Context;

import quaveria.global.AppMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rpl.android.smartcard.api.SmartCardAPI;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.RenderDataResult;
import rpl.android.smartcard.api.obj.RenderPack;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.android.smartcard.metadata.cscs.CSCSSyncHost;

import timber.log.Timber;

/**
 * The CSCS render pack the card images are drawn with, kept in the app's files as
 * cscs_renderpack.dat and brought up to date from the management server.
 */
public class RenderPackLoader {

	public static final String FILE_NAME = "cscs_renderpack.dat";

	/**
	 * The render pack last synced; its RenderData is null when none has been.
	 */
	public static RenderPack load(Context context) {
		byte[] renderData = null;
		File file = new File(context.getFilesDir(), FILE_NAME);
		if (file.exists()) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
						bytes.write(buffer, 0, n);
					}
				}
				renderData = bytes.toByteArray();
			} catch (IOException e) {
				Timber.e(e, "Unable to read the render pack");
			}
		}
		return new RenderPack("CSCS", renderData);
	}

	/**
	 * Asks the management server for the render items changed since the kept pack and keeps the
	 * merged pack.
	 */
	public static void refresh(final Context context) {
		new SmartCardAPI(context).RenderData(new SmartCardAPI.IRenderDataEvents() {
			@Override
			public void onPostExecute(AsyncTaskResult<RenderDataResult> result) {
				if (result.getError() == null && result.getResult().SyncSuccess) {
					try {
						File temp = new File(context.getFilesDir(), FILE_NAME + ".tmp");
						try (OutputStream out = new FileOutputStream(temp)) {
							out.write(result.getResult().RenderPack.RenderData);
						}
						if (!temp.renameTo(new File(context.getFilesDir(), FILE_NAME))) {
							throw new IOException("Unable to replace " + FILE_NAME);
						}
					} catch (IOException e) {
						Timber.e(e, "Unable to keep the render pack");
					}
				}
			}

			@Override
			public void onProgressUpdate(ITaskProgress... values) {
			}
		}, load(context), true, new CSCSSyncHost(AppMain.syncHostUrl, AppMain.syncHostKey));
	}
}
