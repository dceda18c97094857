package rpl.android.smartcard.metadata.cscs;

import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;

/**
 * Reads fields from the stored response on each call. A null response reads as sync required, with
 * a fixed error message.
 */
class CSCSCheckSyncStatusTask$1$1 implements ICheckSyncStatusResponse {
    final CSCSCheckSyncStatusTask$1 owner;

    CSCSCheckSyncStatusTask$1$1(CSCSCheckSyncStatusTask$1 cscsCheckSyncStatusTask1) {
        owner = cscsCheckSyncStatusTask1;
    }

    @Override
    public boolean GetSyncRequired() {
        return owner.response == null ? true : owner.response.SyncRequired;
    }

    @Override
    public String GetErrorMessage() {
        return owner.response == null ? "Cannot determine sync status" : owner.response.ErrorMessage;
    }
}
