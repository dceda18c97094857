/*
 * Read-only view of one cached integration for the app: the constructor sets every field and the
 * class offers only getters, so its values change only if a returned Date is mutated.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

/**
 * What the app may see of a cached integration.
 */
public class IntegrationInfo {
    private String integrationId;
    private String integrationName;
    private String description;
    private String logo;
    private String logoThumbnail;
    private String supportNumber;
    /**
     * The getter hands back this same Date object, which is mutable, so a caller that changes it
     * changes this snapshot.
     */
    private Date lastServerUpdatedDateUTC;
    /**
     * Sync outcome for this integration alone, separate from the list-wide code in SDKSchemeList.
     */
    private enumSyncErrorCode lastSyncErrorCode;

    /**
     * Stores every argument as given, with no null or format checks.
     */
    public IntegrationInfo(String integrationId, String integrationName, String description, String logo,
                           String logoThumbnail, String supportNumber, Date lastServerUpdatedDateUTC,
                           enumSyncErrorCode lastSyncErrorCode) {
        this.integrationId = integrationId;
        this.integrationName = integrationName;
        this.description = description;
        this.logo = logo;
        this.logoThumbnail = logoThumbnail;
        this.supportNumber = supportNumber;
        this.lastServerUpdatedDateUTC = lastServerUpdatedDateUTC;
        this.lastSyncErrorCode = lastSyncErrorCode;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public String getIntegrationName() {
        return integrationName;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoThumbnail() {
        return logoThumbnail;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public Date getLastServerUpdatedDateUTC() {
        return lastServerUpdatedDateUTC;
    }

    public enumSyncErrorCode getLastSyncErrorCode() {
        return lastSyncErrorCode;
    }
}
