package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;

/**
 * Failure result: carries the caught exception and returns a null result. Callers must check
 * getError before reading the response.
 */
class CSCSCheckSyncStatusTask$2 implements IAsyncTaskResult {
    final CSCSCheckSyncStatusTask owner;
    final Exception error;

    CSCSCheckSyncStatusTask$2(CSCSCheckSyncStatusTask cscscheckSyncStatusTask, Exception exception) {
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
