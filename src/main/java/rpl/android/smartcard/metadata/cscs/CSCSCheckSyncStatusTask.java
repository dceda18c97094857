/*
 * Runs one sync-status check against a remote JSON service off the main thread and hands the
 * outcome to an ICheckSyncStatusEvents listener. doInBackground reads the card, reader and station
 * details from its first parameter and builds a JSONRequest_CheckSyncStatus. It posts the request
 * through ServiceClient with the stored URL and auth key, then wraps either the reply or the
 * thrown exception in a result object. Progress messages and the final result go to the same
 * listener on the main thread through AsyncTask's callbacks. On success, getResult builds a fresh
 * SyncStatusResponse over the stored reply on each call.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.webservice.client.ServiceClient;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class CSCSCheckSyncStatusTask extends AsyncTask<ICheckSyncStatusParams, ITaskProgress, IAsyncTaskResult<ICheckSyncStatusResponse>>
{
    /**
     * Receives every progress update and the final result. Both callbacks use it without a null
     * check, so it must be non-null before the task runs.
     */
    private ICheckSyncStatusEvents events = null;
    private String serviceUrl;
    private String authKey;

    /**
     * GetStatus prefixes the task name, so "Calling service..." is reported as
     * "CSCSCheckSyncStatusTask: Calling service...".
     */
    private class ProgressMessage implements ITaskProgress {
        private String message;

        public ProgressMessage(String message) {
            this.message = message;
        }

        @Override
        public String GetStatus() {
            return "CSCSCheckSyncStatusTask: " + this.message;
        }

        @Override
        public void SetStatus(String message) {
            this.message = message;
        }
    }

    public CSCSCheckSyncStatusTask(ICheckSyncStatusEvents events, String serviceUrl, String authKey) {
        this.events = events;
        this.serviceUrl = serviceUrl;
        this.authKey = authKey;
    }

    @Override
    protected IAsyncTaskResult<ICheckSyncStatusResponse> doInBackground(ICheckSyncStatusParams... cscsCheckSyncStatusParams)
    {
        IAsyncTaskResult<ICheckSyncStatusResponse> result;
        try
        {
            // Only the first parameter is used. A call with no parameters throws here and, like
            // any later failure, ends in a SyncStatusError.
            final ICheckSyncStatusParams params = cscsCheckSyncStatusParams[0];

            // generate request data
            this.publishProgress(new ProgressMessage("Generating request..."));
            JSONRequest_CheckSyncStatus req = new JSONRequest_CheckSyncStatus(
                    params.GetCardSerialNo(),
                    params.GetCardATR(),
                    params.GetCardReaderID(),
                    params.GetStationID(),
                    params.GetDS1CheckSumCommandRX(),
                    params.GetDS2CheckSumCommandRX()
                    );

            // instantiate the web service
            ServiceClient jsonClient = new ServiceClient();

            // call the web service
            this.publishProgress(new ProgressMessage("Calling service..."));
            // callService is asked for JSONResponse_CheckSyncStatus and its result is cast. A
            // failure in the call or in the cast falls into the catch block.
            final JSONResponse_CheckSyncStatus response = (JSONResponse_CheckSyncStatus) jsonClient.callService(this.serviceUrl, req, JSONResponse_CheckSyncStatus.class, this.authKey);

            // build result
            result = new SyncStatusResult(this, response);
        }
        catch (Exception e)
        {
            // build result
            result = new SyncStatusError(this, e);
        }
        // Because the catch takes every Exception, the task never throws from here and always
        // returns one of the two wrappers. The listener tells them apart by whether getError is
        // null.
        return result;
    }

    @Override
    protected void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> result)
    {
        // Runs on the main thread after doInBackground returns and forwards the result unchanged.
        this.events.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(ITaskProgress... values)
    {
        this.events.onProgressUpdate(values);
    }

    /**
     * Success wrapper: getError is always null, and each getResult call returns a new
     * SyncStatusResponse over the same reply.
     */
    static class SyncStatusResult implements IAsyncTaskResult {
        final CSCSCheckSyncStatusTask owner;
        final JSONResponse_CheckSyncStatus response;

        SyncStatusResult(CSCSCheckSyncStatusTask cscscheckSyncStatusTask, JSONResponse_CheckSyncStatus jsonresponsecheckSyncStatus) {
            owner = cscscheckSyncStatusTask;
            response = jsonresponsecheckSyncStatus;
        }

        public ICheckSyncStatusResponse buildResponse() {
            return new SyncStatusResponse(this);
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
     * Failure wrapper: getResult returns null and getError carries the exception caught in
     * doInBackground, so listeners must check getError first.
     */
    static class SyncStatusError implements IAsyncTaskResult {
        final CSCSCheckSyncStatusTask owner;
        final Exception error;

        SyncStatusError(CSCSCheckSyncStatusTask cscscheckSyncStatusTask, Exception exception) {
            owner = cscscheckSyncStatusTask;
            error = exception;
        }

        public ICheckSyncStatusResponse buildResponse() {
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

    static class SyncStatusResponse implements ICheckSyncStatusResponse {
        final SyncStatusResult owner;

        SyncStatusResponse(SyncStatusResult cscsCheckSyncStatusTask1) {
            owner = cscsCheckSyncStatusTask1;
        }

        @Override
        public boolean GetSyncRequired() {
            // A null reply counts as needing a sync, so an unknown status resolves to true rather
            // than false.
            return owner.response == null ? true : owner.response.SyncRequired;
        }

        @Override
        public String GetErrorMessage() {
            // With a null reply a fixed message is returned; otherwise the service's ErrorMessage
            // is passed through as is, which may itself be null.
            return owner.response == null ? "Cannot determine sync status" : owner.response.ErrorMessage;
        }
    }
}
