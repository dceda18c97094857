package uk.co.ixtetix.android.smartcard.sdk.common;

/**
 * One block of card data: its index, its content type ("text/sml", "image/jpeg", ...) and the
 * bytes (base64 in JSON).
 */
public class CardDataBlock {
    public int index;
    public String type;
    public byte[] data;

    public CardDataBlock(int index, String type, byte[] data) {
        this.index = index;
        this.type = type;
        this.data = data;
    }
}
