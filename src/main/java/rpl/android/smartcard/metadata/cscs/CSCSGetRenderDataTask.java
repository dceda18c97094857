/*
 * Fetches card render data, both images and items, from a remote JSON service in the background
 * and reports the outcome to an IGetRenderDataEvents listener. doInBackground builds a
 * GetCardRenderDataRequest from its first parameter and posts it through ServiceClient with the
 * stored URL and auth key. It then wraps either the RenderData reply or the thrown exception. Both
 * outcomes give getResult a non-null response object: ReceivedRenderData with GetSuccess true, or
 * MissingRenderData with GetSuccess false and every data getter null. Progress and the result
 * reach the listener on the main thread.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.webservice.client.ServiceClient;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.cardrendertransform.models.CardRenderImage;

import rpl.android.rendering.GetCardRenderDataRequest;
import rpl.android.smartcard.api.obj.RenderData;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class CSCSGetRenderDataTask extends AsyncTask<IGetRenderDataParams, ITaskProgress, IAsyncTaskResult<IGetRenderDataResponse>>
{
    /**
     * Must be non-null, because onPostExecute and onProgressUpdate call it without a check.
     */
    private IGetRenderDataEvents events = null;
    private String serviceUrl;
    private String authKey;

    /**
     * GetStatus adds the task-name prefix, so "Calling service..." becomes "CSCSGetRenderDataTask:
     * Calling service...".
     */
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
        // Every step in this block, including reading the first parameter, ends in a
        // RenderDataError if it throws. A call with no parameters is one such failure.
        try
        {
            // get parameters
            final IGetRenderDataParams params = getRenderDataParams[0];

            // generate request data
            this.publishProgress(new ProgressMessage("Generating request..."));
            // Parameter values are copied into the request unchanged, in this order: last updated,
            // card scheme name, platform.
            GetCardRenderDataRequest req = new GetCardRenderDataRequest(params.GetLastUpdated(), params.GetCardSchemeName(), params.GetPlatform());

            // instantiate the web service
            ServiceClient jsonClient = new ServiceClient();

            // call the web service
            this.publishProgress(new ProgressMessage("Calling service..."));
            // callService is asked for RenderData and its result is cast. A failure in either step
            // is caught below.
            final RenderData response = (RenderData) jsonClient.callService(this.serviceUrl, req, RenderData.class, this.authKey);

            // build result
            result = new RenderDataReceived(this, response);
        }
        catch (Exception e)
        {
            // build result
            result = new RenderDataError(this, e);
        }
        // Never throws from here, so the listener always receives one of the two wrappers.
        return result;
    }

    @Override
    protected void onPostExecute(IAsyncTaskResult<IGetRenderDataResponse> result)
    {
        // Runs on the main thread and passes the result through unchanged.
        this.events.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(ITaskProgress... values)
    {
        this.events.onProgressUpdate(values);
    }

    /**
     * Success wrapper: getError is null, and each getResult call wraps the reply in a new
     * ReceivedRenderData.
     */
    static class RenderDataReceived implements IAsyncTaskResult {
        final CSCSGetRenderDataTask owner;
        final RenderData response;

        RenderDataReceived(CSCSGetRenderDataTask cscsgetRenderDataTask, RenderData jsonresponsegetRenderData) {
            owner = cscsgetRenderDataTask;
            response = jsonresponsegetRenderData;
        }

        public IGetRenderDataResponse buildResponse() {
            return new ReceivedRenderData(this);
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
     * Failure wrapper that still returns a MissingRenderData from getResult rather than null.
     * Listeners can therefore check GetSuccess as well as getError.
     */
    static class RenderDataError implements IAsyncTaskResult {
        final CSCSGetRenderDataTask owner;
        final Exception error;

        RenderDataError(CSCSGetRenderDataTask cscsgetRenderDataTask, Exception exception) {
            owner = cscsgetRenderDataTask;
            error = exception;
        }

        public IGetRenderDataResponse buildResponse() {
            return new MissingRenderData(this);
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
     * Getters return the reply's own fields and arrays rather than copies.
     */
    static class ReceivedRenderData implements IGetRenderDataResponse {
        final RenderDataReceived owner;

        ReceivedRenderData(RenderDataReceived cscsgetRenderDataTask1) {
            owner = cscsgetRenderDataTask1;
        }

        @Override
        public String GetLastUpdated() {
            return owner.response.LastUpdated;
        }

        @Override
        public CardRenderImage[] GetRenderImages() {
            return owner.response.RenderImages;
        }

        @Override
        public CardRenderItem[] GetRenderItems() {
            return owner.response.RenderItems;
        }

        @Override
        public Boolean GetSuccess() {
            // Reports success whenever a reply object came back, whatever its contents.
            return true;
        }
    }

    /**
     * Returned for a failed call: the last-updated value, images and items are all null, and
     * GetSuccess is false.
     */
    static class MissingRenderData implements IGetRenderDataResponse {
        final RenderDataError owner;

        MissingRenderData(RenderDataError cscsgetRenderDataTask2) {
            owner = cscsgetRenderDataTask2;
        }

        @Override
        public String GetLastUpdated() {
            return null;
        }

        @Override
        public CardRenderImage[] GetRenderImages() {
            return null;
        }

        @Override
        public CardRenderItem[] GetRenderItems() {
            return null;
        }

        @Override
        public Boolean GetSuccess() {
            return false;
        }
    }
}
