package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * A render image: its id (a UUID) and its base64 data.
 */
public class BaseRenderImage {
    public String id;
    public String data;
}
