/*
 * Holds the values sent to update a registered instance. The constructor copies each argument into
 * the public field of the same name, with no checks or changes.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * Body of PUT /apps/{appIdentifierName}/instances/{instance id, url-safe}: the registered
 * instance's current values and a fresh one-time code.
 */
public class UpdateClientRegistrationRequest {
    /**
     * Same id that RegisterClientResponse returns. RegisterClientRequest sends appIdentifierName
     * in this place instead.
     */
    public String appInstanceIdentifier;
    public int totp;
    public String version;
    public String hardwareId;
    public String friendlyName;
    /**
     * Same base64 X.509 RSA public key format as in registration.
     */
    public String publicKey;
    public String osVersion;
    public String deviceModel;

    public UpdateClientRegistrationRequest(String appInstanceIdentifier, int totp, String version, String hardwareId, String friendlyName, String publicKey, String osVersion, String deviceModel) {
        this.appInstanceIdentifier = appInstanceIdentifier;
        this.totp = totp;
        this.version = version;
        this.hardwareId = hardwareId;
        this.friendlyName = friendlyName;
        this.publicKey = publicKey;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
