package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Runs one render-data call off the UI thread. Unlike the other tasks, a failure still yields a
 * non-null response object whose GetSuccess is false.
 */
public class CSCSGetRenderDataTask extends AsyncTask<IGetRenderDataParams, ITaskProgress, IAsyncTaskResult<IGetRenderDataResponse>>
{
    private IGetRenderDataEvents events = null;
    private String serviceUrl;
    private String authKey;

    private class ProgressMessage implements ITaskProgress {
        private String message;

        public ProgressMessage(String message) {
            this.message = message;
        }

        @Override
        public String GetStatus() {
            return "CSCSGetRenderDataTask: " + this.message;
        }

        @Override
        public void SetStatus(String message) {
            this.message = message;
        }
    }

    public CSCSGetRenderDataTask(IGetRenderDataEvents events, String serviceUrl, String authKey) {
        this.events = events;
        this.serviceUrl = serviceUrl;
        this.authKey = authKey;
    }

    @Override
    protected IAsyncTaskResult<IGetRenderDataResponse> doInBackground(IGetRenderDataParams... getRenderDataParams)
    {
        IAsyncTaskResult<IGetRenderDataResponse> result;
        try
        {
            // get parameters
            final IGetRenderDataParams params = getRenderDataParams[0];

            // generate request data
            this.publishProgress(new ProgressMessage("Generating request..."));
            // LastUpdated, scheme name and platform from the first parameter object form the
            // request. Other array entries are ignored.
            JSONRequest_GetRenderData req = new JSONRequest_GetRenderData(params.GetLastUpdated(), params.GetCardSchemeName(), params.GetPlatform());

            // instantiate the web service
            android.a.a.a_2 jsonClient = new android.a.a.a_2();

            // call the web service
            this.publishProgress(new ProgressMessage("Calling service..."));
            // Exceptions from the request, the call or the response cast are caught below, so a
            // failure reaches onPostExecute as a result.
            final JSONResponse_GetRenderData response = (JSONResponse_GetRenderData) jsonClient.a(this.serviceUrl, req, JSONResponse_GetRenderData.class, this.authKey);

            // build result
            result = new CSCSGetRenderDataTask$1(this, response);
        }
        catch (Exception e)
        {
            // build result
            result = new CSCSGetRenderDataTask$2(this, e);
        }
        return result;
    }

    /**
     * Runs on the UI thread. Both outcomes arrive here.
     */
    @Override
    protected void onPostExecute(IAsyncTaskResult<IGetRenderDataResponse> result)
    {
        this.events.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(ITaskProgress... values)
    {
        this.events.onProgressUpdate(values);
    }

}
