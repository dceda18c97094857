/*
 * Plain holder for the app's registration settings, filled in order by its single eleven-argument
 * constructor.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

/**
 * The registration kept in Realm (RealmSDKConfig).
 */
public class SDKConfigDTO {
    public String applicationId;
    public String appIdentifierName;
    public String clientApiKey;
    public String publicMSKey;
    public String version;
    public String friendlyName;
    public String hardwareId;
    /**
     * Stored unchanged alongside lastServerConnectOfflineMaxDays; this class does no date
     * arithmetic with either value.
     */
    public long lastServerConnectUTC;
    public int lastServerConnectOfflineMaxDays;
    public String osVersion;
    public String deviceModel;

    /**
     * Each argument goes straight to the field of the same name. Nine of the eleven parameters are
     * Strings, so swapping two of them still compiles.
     */
    public SDKConfigDTO(String applicationId, String appIdentifierName, String clientApiKey, String publicMSKey,
                        String version, String friendlyName, String hardwareId, long lastServerConnectUTC,
                        int lastServerConnectOfflineMaxDays, String osVersion, String deviceModel) {
        this.applicationId = applicationId;
        this.appIdentifierName = appIdentifierName;
        this.clientApiKey = clientApiKey;
        this.publicMSKey = publicMSKey;
        this.version = version;
        this.friendlyName = friendlyName;
        this.hardwareId = hardwareId;
        this.lastServerConnectUTC = lastServerConnectUTC;
        this.lastServerConnectOfflineMaxDays = lastServerConnectOfflineMaxDays;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
