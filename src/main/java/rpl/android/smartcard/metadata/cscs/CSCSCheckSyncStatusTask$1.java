package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;

/**
 * Success result: getError is always null, and getResult builds a new view over the stored
 * response on every call. The response itself may be null.
 */
class CSCSCheckSyncStatusTask$1 implements IAsyncTaskResult {
    final CSCSCheckSyncStatusTask owner;
    final JSONResponse_CheckSyncStatus response;

    CSCSCheckSyncStatusTask$1(CSCSCheckSyncStatusTask cscscheckSyncStatusTask, JSONResponse_CheckSyncStatus jsonresponsecheckSyncStatus) {
        owner = cscscheckSyncStatusTask;
        response = jsonresponsecheckSyncStatus;
    }

    public ICheckSyncStatusResponse buildResponse() {
        return new CSCSCheckSyncStatusTask$1$1(this);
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
