package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.internal.m_2;
import io.realm.x0_2;
import io.realm.x_2;

import java.util.Date;

/**
 * Sync state kept under an id. It holds a delta token, the times of the last attempt and the last
 * success, and the error and outcome of the most recent run. Public accessors route through the
 * realmGet$/realmSet$ overrides, not the fields.
 */
public class RealmSyncStatus extends x_2 implements x0_2 {
    private String id;
    private String deltaToken;
    private Date lastSuccessfulSyncDate;
    private Date lastSyncAttemptDate;
    private String lastError;
    /**
     * Boxed so that "no code" (null) stays distinct from a code of 0. A caller that unboxes
     * getSyncErrorCode() into an int throws NullPointerException when it is null.
     */
    private Integer syncErrorCode;
    /**
     * False on a new instance until set, so a status that has never been updated reads as
     * unsuccessful.
     */
    private boolean wasLastSyncSuccessful;

    public RealmSyncStatus() {
        // Let a managed proxy set up its Realm context
        if (this instanceof m_2) {
            ((m_2) this).b();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        this.realmSet$id(id);
    }

    public String getDeltaToken() {
        return realmGet$deltaToken();
    }

    public void setDeltaToken(String deltaToken) {
        this.realmSet$deltaToken(deltaToken);
    }

    public Date getLastSuccessfulSyncDate() {
        return realmGet$lastSuccessfulSyncDate();
    }

    public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
        this.realmSet$lastSuccessfulSyncDate(lastSuccessfulSyncDate);
    }

    public Date getLastSyncAttemptDate() {
        return realmGet$lastSyncAttemptDate();
    }

    public void setLastSyncAttemptDate(Date lastSyncAttemptDate) {
        this.realmSet$lastSyncAttemptDate(lastSyncAttemptDate);
    }

    public String getLastError() {
        return realmGet$lastError();
    }

    public void setLastError(String lastError) {
        this.realmSet$lastError(lastError);
    }

    public Integer getSyncErrorCode() {
        return realmGet$syncErrorCode();
    }

    public void setSyncErrorCode(Integer syncErrorCode) {
        this.realmSet$syncErrorCode(syncErrorCode);
    }

    public boolean isWasLastSyncSuccessful() {
        return realmGet$wasLastSyncSuccessful();
    }

    public void setWasLastSyncSuccessful(boolean wasLastSyncSuccessful) {
        this.realmSet$wasLastSyncSuccessful(wasLastSyncSuccessful);
    }

    @Override
    public String realmGet$deltaToken() {
        return deltaToken;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$lastError() {
        return lastError;
    }

    @Override
    public Date realmGet$lastSuccessfulSyncDate() {
        return lastSuccessfulSyncDate;
    }

    @Override
    public Date realmGet$lastSyncAttemptDate() {
        return lastSyncAttemptDate;
    }

    @Override
    public Integer realmGet$syncErrorCode() {
        return syncErrorCode;
    }

    @Override
    public boolean realmGet$wasLastSyncSuccessful() {
        return wasLastSyncSuccessful;
    }

    @Override
    public void realmSet$deltaToken(String deltaToken) {
        this.deltaToken = deltaToken;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastError(String lastError) {
        this.lastError = lastError;
    }

    @Override
    public void realmSet$lastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
        this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
    }

    @Override
    public void realmSet$lastSyncAttemptDate(Date lastSyncAttemptDate) {
        this.lastSyncAttemptDate = lastSyncAttemptDate;
    }

    @Override
    public void realmSet$syncErrorCode(Integer syncErrorCode) {
        this.syncErrorCode = syncErrorCode;
    }

    @Override
    public void realmSet$wasLastSyncSuccessful(boolean wasLastSyncSuccessful) {
        this.wasLastSyncSuccessful = wasLastSyncSuccessful;
    }

}
