package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Runs one heartbeat call off the UI thread. Progress and the wrapped result go to the events
 * callback on the UI thread.
 */
public class CSCSDoHeartbeatTask extends AsyncTask<IDoHeartbeatParams, ITaskProgress, IAsyncTaskResult<IDoHeartbeatResponse>>
{
    private IDoHeartbeatEvents events = null;
    private String serviceUrl;
    private String authKey;

    private class ProgressMessage implements ITaskProgress {
        private String message;

        public ProgressMessage(String message) {
            this.message = message;
        }

        @Override
        public String GetStatus() {
            return "CSCSDoHeartbeatTask: " + this.message;
        }

        @Override
        public void SetStatus(String message) {
            this.message = message;
        }
    }

    public CSCSDoHeartbeatTask(IDoHeartbeatEvents events, String serviceUrl, String authKey) {
        this.events = events;
        this.serviceUrl = serviceUrl;
        this.authKey = authKey;
    }

    @Override
    protected IAsyncTaskResult<IDoHeartbeatResponse> doInBackground(IDoHeartbeatParams... doHeartbeatParams)
    {
        IAsyncTaskResult<IDoHeartbeatResponse> result;
        try
        {
            // Only the first parameter object is read. An empty varargs array throws here and is
            // returned as an error result.
            final IDoHeartbeatParams params = doHeartbeatParams[0];

            // generate request data
            this.publishProgress(new ProgressMessage("Generating request..."));
            // authKey goes into the request body and is also passed to the call below.
            JSONRequest_DoHeartbeat req = new JSONRequest_DoHeartbeat(
                    params.GetStationID(),
                    params.GetServiceDescription(),
                    params.GetReaderID(),
                    params.GetReaderDescription(),
                    params.GetUserData(),
                    this.authKey);

            // instantiate the web service
            android.a.a.a_2 jsonClient = new android.a.a.a_2();

            // call the web service
            this.publishProgress(new ProgressMessage("Calling service..."));
            // Any exception while building the request, making the call or casting the response is
            // caught below. It is reported through getError instead of being thrown.
            final JSONResponse_DoHeartbeat response = (JSONResponse_DoHeartbeat) jsonClient.a(this.serviceUrl, req, JSONResponse_DoHeartbeat.class, this.authKey);

            // build result
            result = new CSCSDoHeartbeatTask$1(this, response);
        }
        catch (Exception e)
        {
            // build result
            result = new CSCSDoHeartbeatTask$2(this, e);
        }
        return result;
    }

    /**
     * Runs on the UI thread with either the success result or the error result.
     */
    @Override
    protected void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> result)
    {
        this.events.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(ITaskProgress... values)
    {
        this.events.onProgressUpdate(values);
    }

}
