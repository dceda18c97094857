package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Runs one check-sync-status call off the UI thread. Progress and the wrapped result go to the
 * events callback on the UI thread.
 */
public class CSCSCheckSyncStatusTask extends AsyncTask<ICheckSyncStatusParams, ITaskProgress, IAsyncTaskResult<ICheckSyncStatusResponse>>
{
    private ICheckSyncStatusEvents events = null;
    private String serviceUrl;
    private String authKey;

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

    /**
     * events receives both callbacks and is used without a null check. serviceUrl and authKey are
     * passed unchanged to the call.
     */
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
            // Only the first parameter object is read. An empty varargs array throws here and
            // comes back as an error result, so the task does not crash.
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
            android.a.a.a_2 jsonClient = new android.a.a.a_2();

            // call the web service
            this.publishProgress(new ProgressMessage("Calling service..."));
            // Any exception from building the request, the call or the response cast is caught
            // below. It is reported through getError rather than thrown.
            final JSONResponse_CheckSyncStatus response = (JSONResponse_CheckSyncStatus) jsonClient.a(this.serviceUrl, req, JSONResponse_CheckSyncStatus.class, this.authKey);

            // build result
            result = new CSCSCheckSyncStatusTask$1(this, response);
        }
        catch (Exception e)
        {
            // build result
            result = new CSCSCheckSyncStatusTask$2(this, e);
        }
        return result;
    }

    /**
     * Runs on the UI thread. Success and failure both arrive here and are told apart by getError.
     */
    @Override
    protected void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> result)
    {
        this.events.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(ITaskProgress... values)
    {
        this.events.onProgressUpdate(values);
    }

}
