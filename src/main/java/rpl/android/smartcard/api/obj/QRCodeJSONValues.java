package rpl.android.smartcard.api.obj;

/**
 * The decrypted content of a QR code: payload id, card number, user name, card scheme, signed
 * read token and time stamp (milliseconds).
 */
public class QRCodeJSONValues
{
    public String id;
    public String cn;
    public String us;
    public String cs;
    public String st;
    public String ts;
}
