/*
 * Holds SDK and device settings as a Realm row: application identifiers, a client API key, device
 * model, friendly name, hardware id, OS version, a version string, a public key, and a
 * last-server-contact time paired with an offline limit in days. Only a no-argument constructor
 * exists, so every value is filled in through setters.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;

/**
 * No field carries a primary key, so Realm will accept more than one row of this type, and readers
 * must choose which row they use.
 */
public class RealmSDKConfig extends RealmObject {

    private String appIdentifierName;

    private String applicationId;

    private String clientAPIKey;

    private String deviceModel;

    private String friendlyName;

    private String hardwareId;

    /**
     * A plain int that stays 0 until set; no check here keeps it positive or combines it with
     * lastServerConnectUTC.
     */
    private int lastServerConnectOfflineMaxDays;

    /**
     * A plain long that stays 0 until set; this class fixes neither its unit nor its epoch.
     */
    private long lastServerConnectUTC;

    private String osVersion;

    private String publicMSKey;

    private String version;

    public String getAppIdentifierName() {
        return appIdentifierName;
    }
    public String getApplicationId() {
        return applicationId;
    }
    public String getClientAPIKey() {
        return clientAPIKey;
    }
    public String getDeviceModel() {
        return deviceModel;
    }
    public String getFriendlyName() {
        return friendlyName;
    }
    public String getHardwareId() {
        return hardwareId;
    }

    public int getLastServerConnectOfflineMaxDays() {
        return lastServerConnectOfflineMaxDays;
    }
    public long getLastServerConnectUTC() {
        return lastServerConnectUTC;
    }

    public String getOsVersion() {
        return osVersion;
    }
    public String getPublicMSKey() {
        return publicMSKey;
    }
    public String getVersion() {
        return version;
    }
    public void setAppIdentifierName(String appIdentifierName) {
        this.appIdentifierName = appIdentifierName;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setClientAPIKey(String clientAPIKey) {
        this.clientAPIKey = clientAPIKey;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setLastServerConnectOfflineMaxDays(int lastServerConnectOfflineMaxDays) {
        this.lastServerConnectOfflineMaxDays = lastServerConnectOfflineMaxDays;
    }

    public void setLastServerConnectUTC(long lastServerConnectUTC) {
        this.lastServerConnectUTC = lastServerConnectUTC;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPublicMSKey(String publicMSKey) {
        this.publicMSKey = publicMSKey;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Strings start as null and the int and long as 0 until their setters run.
     */
    public RealmSDKConfig()
    {
        super();
    }
}
