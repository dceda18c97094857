package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

/**
 * A file (certificate) attached to a qualification on a card.
 */
public class CSCSQualificationFile {
    public String FileId;
    public String FileName;
}
