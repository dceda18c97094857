package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * A secure channel key set. The session (ENC) and MAC keys are 16-byte 3DES keys, RSA-encrypted (base64) with the instance's public key.
 */
public class HardwareTypeKeySet {
    public int keySetVersion;
    public String sessionKey;
    public String macKey;
}
