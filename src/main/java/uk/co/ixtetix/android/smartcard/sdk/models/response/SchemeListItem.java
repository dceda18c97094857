package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * One scheme in the server's list.
 */
public class SchemeListItem {
    public String identifier;
    public String dateLastUpdated;
    public boolean isNewScheme;
}
