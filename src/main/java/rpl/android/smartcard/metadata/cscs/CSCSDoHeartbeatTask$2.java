package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;

/**
 * Failure result: getResult returns null and getError returns the caught exception, so callers
 * check getError first.
 */
class CSCSDoHeartbeatTask$2 implements IAsyncTaskResult {
    final CSCSDoHeartbeatTask owner;
    final Exception error;

    CSCSDoHeartbeatTask$2(CSCSDoHeartbeatTask cscsdoHeartbeatTask, Exception exception) {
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
