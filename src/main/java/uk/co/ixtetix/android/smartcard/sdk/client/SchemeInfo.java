/*
 * Snapshot of one cached card scheme for the app; the constructor fixes every stored field, and
 * only the logo thumbnail can be replaced afterwards through its setter.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

/**
 * What the app may see of a cached card scheme.
 */
public class SchemeInfo {
    private String schemeId;
    private String schemeName;
    private String schemeShortName;
    private String description;
    private String logo;
    private String logoThumbnail;
    private String supportNumber;
    /**
     * Stored as passed; nothing here checks that it is non-negative.
     */
    private int renderItemCount;
    /**
     * The getter returns this same mutable Date object, so changing it changes this snapshot.
     */
    private Date lastServerUpdatedDateUTC;
    /**
     * This scheme's own sync outcome, apart from the list-wide code in SDKSchemeList.
     */
    private enumSyncErrorCode lastSyncErrorCode;
    private String staticQRRegex;

    /**
     * Assigns the fields directly from the arguments, without null or format checks.
     */
    public SchemeInfo(String schemeId, String schemeName, String schemeShortName, String description, String logo,
                      String logoThumbnail, String supportNumber, String dataEndpoint, int renderItemCount,
                      Date lastServerUpdatedDateUTC, enumSyncErrorCode lastSyncErrorCode, String staticQRRegex,
                      boolean isSearchable) {
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        this.schemeShortName = schemeShortName;
        this.description = description;
        this.logo = logo;
        this.logoThumbnail = logoThumbnail;
        this.supportNumber = supportNumber;
        this.renderItemCount = renderItemCount;
        this.lastServerUpdatedDateUTC = lastServerUpdatedDateUTC;
        this.lastSyncErrorCode = lastSyncErrorCode;
        this.staticQRRegex = staticQRRegex;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getSchemeShortName() {
        return schemeShortName;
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

    /**
     * The only setter, so the thumbnail is the one value that can change after construction; the
     * full-size logo stays as built.
     */
    public void setLogoThumbnail(String logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public int getRenderItemCount() {
        return renderItemCount;
    }

    public Date getLastServerUpdatedDateUTC() {
        return lastServerUpdatedDateUTC;
    }

    public enumSyncErrorCode getLastSyncErrorCode() {
        return lastSyncErrorCode;
    }

    /**
     * Returned as the constructor got it; nothing here checks that it compiles as a pattern.
     */
    public String getStaticQRRegex() {
        return staticQRRegex;
    }
}
