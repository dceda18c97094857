package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.IDoHeartbeatResponse;

/**
 * Each getter reads the stored response directly, so the response must be non-null before any
 * getter is called.
 */
class CSCSDoHeartbeatTask$1$1 implements IDoHeartbeatResponse {
    final CSCSDoHeartbeatTask$1 owner;

    CSCSDoHeartbeatTask$1$1(CSCSDoHeartbeatTask$1 cscsdoHeartbeatTask1) {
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
