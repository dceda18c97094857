/*
 * Realm-stored record of the state of a sync, keyed by id. It has plain getters and setters and no
 * logic of its own, so callers decide what each field means and when it is written. Dates and
 * strings stay null, and wasLastSyncSuccessful stays false, until they are set.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Sync state kept under an id. It holds a delta token, the times of the last attempt and the last
 * success, and the error and outcome of the most recent run.
 */
public class RealmSyncStatus extends RealmObject {
    @PrimaryKey
    private String id;
    private String deltaToken;
    private Date lastSuccessfulSyncDate;
    private Date lastSyncAttemptDate;
    private String lastError;
    /**
     * A boxed Integer, so null can stand for no error code, whereas a primitive would default to
     * 0.
     */
    private Integer syncErrorCode;
    /**
     * Primitive, so a fresh record reads as unsuccessful (false) until
     * setWasLastSyncSuccessful(true) is called.
     */
    private boolean wasLastSyncSuccessful;

    public RealmSyncStatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeltaToken() {
        return deltaToken;
    }

    public void setDeltaToken(String deltaToken) {
        this.deltaToken = deltaToken;
    }

    public Date getLastSuccessfulSyncDate() {
        return lastSuccessfulSyncDate;
    }

    public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
        this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
    }

    public Date getLastSyncAttemptDate() {
        return lastSyncAttemptDate;
    }

    public void setLastSyncAttemptDate(Date lastSyncAttemptDate) {
        this.lastSyncAttemptDate = lastSyncAttemptDate;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public Integer getSyncErrorCode() {
        return syncErrorCode;
    }

    public void setSyncErrorCode(Integer syncErrorCode) {
        this.syncErrorCode = syncErrorCode;
    }

    public boolean isWasLastSyncSuccessful() {
        return wasLastSyncSuccessful;
    }

    /**
     * Nothing here ties this flag to lastSuccessfulSyncDate or lastError, because each setter
     * writes only its own field.
     */
    public void setWasLastSyncSuccessful(boolean wasLastSyncSuccessful) {
        this.wasLastSyncSuccessful = wasLastSyncSuccessful;
    }
}
