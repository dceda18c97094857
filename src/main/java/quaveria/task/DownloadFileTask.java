/*
 * Runs one FileDownload call on a background thread and decodes the reply's base64 FileData into a
 * Certificate that carries the requested id and name and the reply's content type. It then
 * notifies the context on the main thread. After the run, exactly one of certificate and error is
 * set. The context must implement OnTaskCompleted, or the cast in onPostExecute throws
 * ClassCastException.
 */
package quaveria.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import quaveria.interfaces.OnTaskCompleted;
import quaveria.model.Certificate;
import quaveria.reader.sync.JSONRequest_FileDownload;
import quaveria.reader.sync.JSONResponse_FileDownload;

import android.webservice.client.ServiceClient;

/**
 * Downloads a certificate file (FileDownload) from the web service and tells the context (an
 * OnTaskCompleted) "DownloadCertificateTask". certificate holds the file; error the failure.
 */
public class DownloadFileTask extends AsyncTask<String, Void, Void> {

	private final Context context;
	private final String url;
	private final String fileId;
	private final String fileName;
	private final String apiKey;

	public Exception error;
	public Certificate certificate;

	public DownloadFileTask(Context context, String url, String fileId, String fileName, String apiKey) {
		this.context = context;
		this.url = url;
		this.fileId = fileId;
		this.fileName = fileName;
		this.apiKey = apiKey;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			JSONResponse_FileDownload response = (JSONResponse_FileDownload) new ServiceClient().callService(
					url + "/FileDownload", new JSONRequest_FileDownload(fileId), JSONResponse_FileDownload.class, apiKey);
			Certificate file = new Certificate();
			file.fileId = fileId;
			file.fileName = fileName;
			// A malformed base64 string throws IllegalArgumentException, which the catch stores as
			// error, leaving certificate null.
			file.fileData = Base64.decode(response.FileData, Base64.DEFAULT);
			file.mimeType = response.ContentType;
			certificate = file;
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		((OnTaskCompleted) context).onTaskCompleted("DownloadCertificateTask");
	}
}
