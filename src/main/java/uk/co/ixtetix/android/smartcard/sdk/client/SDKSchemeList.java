/*
 * All five fields are final and set once by the constructor; the getters return the same list
 * objects that were passed in, so edits made to those lists by any holder show through here.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

/**
 * The cached schemes and integrations, the size of the render image library and the outcome of
 * the last scheme list sync.
 */
public class SDKSchemeList {
    private final List<SchemeInfo> schemeInfoList;
    private final List<IntegrationInfo> integrationInfoList;
    private final long imageLibraryCount;
    /**
     * Time of the last list sync attempt, unlike the server update dates each SchemeInfo and
     * IntegrationInfo carries.
     */
    private final Date lastSyncAttemptDateLocal;
    /**
     * Outcome of the list-wide sync; each SchemeInfo and IntegrationInfo also holds its own code.
     */
    private final enumSyncErrorCode lastSyncErrorCode;

    public SDKSchemeList(List<SchemeInfo> schemeInfoList, List<IntegrationInfo> integrationInfoList, long imageLibraryCount,
                         Date lastSyncAttemptDateLocal, enumSyncErrorCode lastSyncErrorCode) {
        this.schemeInfoList = schemeInfoList;
        this.integrationInfoList = integrationInfoList;
        this.imageLibraryCount = imageLibraryCount;
        this.lastSyncAttemptDateLocal = lastSyncAttemptDateLocal;
        this.lastSyncErrorCode = lastSyncErrorCode;
    }

    public List<SchemeInfo> getSchemeInfoList() {
        return schemeInfoList;
    }

    public List<IntegrationInfo> getIntegrationInfoList() {
        return integrationInfoList;
    }

    public long getImageLibraryCount() {
        return imageLibraryCount;
    }

    public Date getLastSyncAttemptDateLocal() {
        return lastSyncAttemptDateLocal;
    }

    public enumSyncErrorCode getLastSyncErrorCode() {
        return lastSyncErrorCode;
    }
}
