package quaveria.task;

import android.content.Context;
import android.os.AsyncTask;

import quaveria.interfaces.OnTaskCompleted;
import quaveria.reader.Preferences;
import quaveria.reader.sync.HttpsURLConnectionClient;
import quaveria.reader.sync.JSONRequest_GetBranding;
import quaveria.reader.sync.JSONResponse_GetBranding;

import rpl.android.util.DateHelpers;

/**
 * Fetches the branding images changed since the stored branding, keeps them, and tells the
 * context (an OnTaskCompleted) "GetBrandingTask". images holds the new images, or the stored
 * ones when nothing changed; error the failure, if any.
 */
public class BrandingTask extends AsyncTask<String, Void, Void> {

	private final Context context;
	private final String url;
	private final JSONResponse_GetBranding storedBranding;

	public Exception error;
	public String[] images;

	public BrandingTask(Context context, String url, JSONResponse_GetBranding storedBranding) {
		this.context = context;
		this.url = url;
		this.storedBranding = storedBranding;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			JSONRequest_GetBranding request = new JSONRequest_GetBranding(
					storedBranding == null ? null : DateHelpers.StringToDate(storedBranding.LastUpdated));
			JSONResponse_GetBranding response = (JSONResponse_GetBranding) new HttpsURLConnectionClient()
					.GetResponse(url, request, JSONResponse_GetBranding.class, true, null);
			if (response.Images != null && response.Images.length > 0) {
				Preferences.setStoredBranding(context, response);
				images = response.Images;
			} else if (storedBranding != null) {
				images = storedBranding.Images;
			}
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		((OnTaskCompleted) context).onTaskCompleted("GetBrandingTask");
	}
}
