/*
 * Sends one heartbeat to a remote JSON service in the background and reports the outcome to an
 * IDoHeartbeatEvents listener. doInBackground builds a JSONRequest_DoHeartbeat from the station
 * and reader details of its first parameter plus the stored auth key. It posts the request through
 * ServiceClient and wraps the reply or the exception in a HeartbeatResult or a HeartbeatError.
 * Progress and the final result reach the listener on the main thread through AsyncTask's
 * callbacks. On success, getResult exposes the reply through a new HeartbeatResponse on each call.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.webservice.client.ServiceClient;

import quaveria.reader.sync.JSONRequest_DoHeartbeat;
import quaveria.reader.sync.JSONResponse_DoHeartbeat;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class CSCSDoHeartbeatTask extends AsyncTask<IDoHeartbeatParams, ITaskProgress, IAsyncTaskResult<IDoHeartbeatResponse>>
{
    /**
     * Must be non-null before the task runs, since both callbacks forward to it without a check.
     */
    private IDoHeartbeatEvents events = null;
    private String serviceUrl;
    private String authKey;

    /**
     * GetStatus prefixes the task name, so "Generating request..." is reported as
     * "CSCSDoHeartbeatTask: Generating request...".
     */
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
            // Any extra parameters are ignored. A call with none throws here and yields a
            // HeartbeatError.
            final IDoHeartbeatParams params = doHeartbeatParams[0];

            // generate request data
            this.publishProgress(new ProgressMessage("Generating request..."));
            // The auth key goes into the request body here and is also passed to callService
            // below.
            JSONRequest_DoHeartbeat req = new JSONRequest_DoHeartbeat(
                    params.GetStationID(),
                    params.GetServiceDescription(),
                    params.GetReaderID(),
                    params.GetReaderDescription(),
                    params.GetUserData(),
                    this.authKey);

            // instantiate the web service
            ServiceClient jsonClient = new ServiceClient();

            // call the web service
            this.publishProgress(new ProgressMessage("Calling service..."));
            // Any failure in the service call or in the cast to JSONResponse_DoHeartbeat is caught
            // below and becomes a HeartbeatError.
            final JSONResponse_DoHeartbeat response = (JSONResponse_DoHeartbeat) jsonClient.callService(this.serviceUrl, req, JSONResponse_DoHeartbeat.class, this.authKey);

            // build result
            result = new HeartbeatResult(this, response);
        }
        catch (Exception e)
        {
            // build result
            result = new HeartbeatError(this, e);
        }
        // The task itself never throws. Callers tell success from failure by checking whether
        // getError is null.
        return result;
    }

    @Override
    protected void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> result)
    {
        // Called on the main thread with whatever doInBackground returned.
        this.events.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(ITaskProgress... values)
    {
        this.events.onProgressUpdate(values);
    }

    /**
     * Success wrapper whose getError is always null. Each getResult call builds a new
     * HeartbeatResponse over the same reply.
     */
    static class HeartbeatResult implements IAsyncTaskResult {
        final CSCSDoHeartbeatTask owner;
        final JSONResponse_DoHeartbeat response;

        HeartbeatResult(CSCSDoHeartbeatTask cscsdoHeartbeatTask, JSONResponse_DoHeartbeat jsonresponsedoHeartbeat) {
            owner = cscsdoHeartbeatTask;
            response = jsonresponsedoHeartbeat;
        }

        public IDoHeartbeatResponse buildResponse() {
            return new HeartbeatResponse(this);
        }

        @Override
        public Object getResult() {
            return buildResponse();
        }

        @Override
        public Exception getError() {
            return null;
        }
    }

    /**
     * Failure wrapper: getResult returns null, so listeners must check getError before reading any
     * heartbeat fields.
     */
    static class HeartbeatError implements IAsyncTaskResult {
        final CSCSDoHeartbeatTask owner;
        final Exception error;

        HeartbeatError(CSCSDoHeartbeatTask cscsdoHeartbeatTask, Exception exception) {
            owner = cscsdoHeartbeatTask;
            error = exception;
        }

        public IDoHeartbeatResponse buildResponse() {
            return null;
        }

        @Override
        public Object getResult() {
            return buildResponse();
        }

        @Override
        public Exception getError() {
            return error;
        }
    }

    /**
     * Each getter reads a field of the stored reply directly. GetNodeURLs returns the reply's own
     * array, so any change to it shows through later calls.
     */
    static class HeartbeatResponse implements IDoHeartbeatResponse {
        final HeartbeatResult owner;

        HeartbeatResponse(HeartbeatResult cscsdoHeartbeatTask1) {
            owner = cscsdoHeartbeatTask1;
        }

        @Override
        public boolean GetServiceIsUp() {
            return owner.response.ServiceIsUp;
        }

        @Override
        public boolean GetIsValidApiKey() {
            return owner.response.IsValidApiKey;
        }

        @Override
        public String[] GetNodeURLs() {
            return owner.response.NodeURLs;
        }

    }
}
