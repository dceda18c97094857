package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSyncStatus;

/**
 * The last sync of one item (a scheme, an integration, a list).
 */
public class SyncStatusDTO {
    public String id;
    public String deltaToken;
    public Date lastSuccessfulSyncDate;
    public Date lastSyncAttemptDate;
    public String lastError;
    public boolean wasLastSyncSuccessful;
    public enumSyncErrorCode lastSyncErrorCode;

    public SyncStatusDTO(RealmSyncStatus syncStatus) {
        this.id = syncStatus.getId();
        this.deltaToken = syncStatus.getDeltaToken();
        this.lastSuccessfulSyncDate = syncStatus.getLastSuccessfulSyncDate();
        this.lastSyncAttemptDate = syncStatus.getLastSyncAttemptDate();
        this.lastError = syncStatus.getLastError();
        this.wasLastSyncSuccessful = syncStatus.isWasLastSyncSuccessful();
        // stored as the ordinal; a successful sync keeps the last failure's code, so report none
        Integer code = syncStatus.getSyncErrorCode();
        this.lastSyncErrorCode = code == null || wasLastSyncSuccessful ? null : enumSyncErrorCode.values()[code];
    }
}
