package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * A named QR code key. key is RSA-encrypted (base64) with the instance's public key; iv, modulus and exponent are base64.
 */
public class VirtualKeyData {
    public String name;
    public String key;
    public String iv;
    public String modulus;
    public String exponent;
}
