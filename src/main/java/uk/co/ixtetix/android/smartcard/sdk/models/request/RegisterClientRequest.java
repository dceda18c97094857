package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * Body of POST /apps/{appIdentifierName}/instances. totp is the one-time code made from the app's
 * api key and the server's time; publicKey is the instance's RSA public key (base64 X.509).
 */
public class RegisterClientRequest {
    public String appIdentifierName;
    public int totp;
    public String version;
    public String hardwareId;
    public String friendlyName;
    public String publicKey;
    public String osVersion;
    public String deviceModel;

    public RegisterClientRequest(String appIdentifierName, int totp, String version, String hardwareId, String friendlyName, String publicKey, String osVersion, String deviceModel) {
        this.appIdentifierName = appIdentifierName;
        this.totp = totp;
        this.version = version;
        this.hardwareId = hardwareId;
        this.friendlyName = friendlyName;
        this.publicKey = publicKey;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
