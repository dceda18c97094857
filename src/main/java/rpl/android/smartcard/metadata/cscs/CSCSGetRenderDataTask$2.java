package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

/**
 * Failure result: unlike the other failure results, getResult returns a non-null response with
 * GetSuccess false, alongside the caught exception.
 */
class CSCSGetRenderDataTask$2 implements IAsyncTaskResult {
    final CSCSGetRenderDataTask owner;
    final Exception error;

    CSCSGetRenderDataTask$2(CSCSGetRenderDataTask cscsgetRenderDataTask, Exception exception) {
        owner = cscsgetRenderDataTask;
        error = exception;
    }

    public IGetRenderDataResponse buildResponse() {
        return new CSCSGetRenderDataTask$2$1(this);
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
