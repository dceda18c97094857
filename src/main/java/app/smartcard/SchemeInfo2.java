package app.smartcard;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

/**
 * A card scheme or an integration as the settings screens list and show it; passed between them as
 * Gson JSON. Integrations have no short name and no render counts.
 */
public class SchemeInfo2 {
    public String id;
    public String name;
    public String shortName;
    public String logoBase64;
    public String logo;
    public String description;
    public String supportNumber;
    public Date lastSyncDate;
    public enumSyncErrorCode lastSyncErrorCode;
    public int renderItemCount;
    public long imageLibraryCount;
    public boolean hideRenderCounts;

    /**
     * A scheme, with its render counts.
     */
    public SchemeInfo2(String id, String name, String shortName, String logoBase64, String logo, String description,
                       String supportNumber, Date lastSyncDate, enumSyncErrorCode lastSyncErrorCode, int renderItemCount,
                       long imageLibraryCount) {
        this(id, name, logoBase64, logo, description, supportNumber, lastSyncDate, lastSyncErrorCode);
        this.shortName = shortName;
        this.renderItemCount = renderItemCount;
        this.imageLibraryCount = imageLibraryCount;
        this.hideRenderCounts = false;
    }

    /**
     * An integration: no short name, and no render counts to show.
     */
    public SchemeInfo2(String id, String name, String logoBase64, String logo, String description, String supportNumber,
                       Date lastSyncDate, enumSyncErrorCode lastSyncErrorCode) {
        this.id = id;
        this.name = name;
        this.logoBase64 = logoBase64;
        this.logo = logo;
        this.description = description;
        this.supportNumber = supportNumber;
        this.lastSyncDate = lastSyncDate;
        this.lastSyncErrorCode = lastSyncErrorCode;
        this.hideRenderCounts = true;
    }
}
