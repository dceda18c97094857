package quaveria.task;

import android.content.Context;
import android.os.AsyncTask;

import quaveria.interfaces.OnTaskCompleted;
import quaveria.reader.sync.JSONRequest_NTDLoadData;
import quaveria.reader.sync.JSONResponse_NTDLoadData;

import android.webservice.client.ServiceClient;

/**
 * Fetches a cardholder's full SkillSight record (NTDLoadData) from the web service and tells the
 * context (an OnTaskCompleted) "NTDLoadDataTask". result holds the record's XML; error the
 * failure, also when the service has no record for the card.
 */
public class ParseContentTask extends AsyncTask<String, Void, Void> {

	private final Context context;
	private final String url;
	private final String cscsNumber;
	private final String apiKey;

	public Exception error;
	public String result;

	public ParseContentTask(Context context, String url, String cscsNumber, String apiKey) {
		this.context = context;
		this.url = url;
		this.cscsNumber = cscsNumber;
		this.apiKey = apiKey;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			JSONResponse_NTDLoadData response = (JSONResponse_NTDLoadData) new ServiceClient().callService(
					url + "/NTDLoadData", new JSONRequest_NTDLoadData(cscsNumber), JSONResponse_NTDLoadData.class, apiKey);
			if (!response.Active) {
				throw new Exception("No SkillSight data for card " + cscsNumber);
			}
			result = response.Data;
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		((OnTaskCompleted) context).onTaskCompleted("NTDLoadDataTask");
	}
}
