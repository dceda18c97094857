package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * What the app tells the SDK about itself at init. apiKey is the app's key; it also names the
 * keystore key pair made at registration.
 */
public class InitTaskParams {
    public String appVersion;
    public String apiKey;
    public String appIdentifierName;
    public String appFriendlyName;
    public String osVersion;
    public String deviceModel;

    public InitTaskParams(String appVersion, String apiKey, String appIdentifierName, String appFriendlyName, String osVersion, String deviceModel) {
        this.appVersion = appVersion;
        this.apiKey = apiKey;
        this.appIdentifierName = appIdentifierName;
        this.appFriendlyName = appFriendlyName;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
