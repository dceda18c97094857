package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;

/**
 * Success result: getError is always null, and getResult wraps the stored response in a new view
 * on each call.
 */
class CSCSDoHeartbeatTask$1 implements IAsyncTaskResult {
    final CSCSDoHeartbeatTask owner;
    final JSONResponse_DoHeartbeat response;

    CSCSDoHeartbeatTask$1(CSCSDoHeartbeatTask cscsdoHeartbeatTask, JSONResponse_DoHeartbeat jsonresponsedoHeartbeat) {
        owner = cscsdoHeartbeatTask;
        response = jsonresponsedoHeartbeat;
    }

    public IDoHeartbeatResponse buildResponse() {
        return new CSCSDoHeartbeatTask$1$1(this);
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
