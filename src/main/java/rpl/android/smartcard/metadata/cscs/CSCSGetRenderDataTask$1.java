package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

/**
 * Success result: getError is always null, and getResult returns a new view whose GetSuccess is
 * true.
 */
class CSCSGetRenderDataTask$1 implements IAsyncTaskResult {
    final CSCSGetRenderDataTask owner;
    final JSONResponse_GetRenderData response;

    CSCSGetRenderDataTask$1(CSCSGetRenderDataTask cscsgetRenderDataTask, JSONResponse_GetRenderData jsonresponsegetRenderData) {
        owner = cscsgetRenderDataTask;
        response = jsonresponsegetRenderData;
    }

    public IGetRenderDataResponse buildResponse() {
        return new CSCSGetRenderDataTask$1$1(this);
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
