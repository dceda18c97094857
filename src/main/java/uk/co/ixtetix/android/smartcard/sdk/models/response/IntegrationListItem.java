package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * One integration in the server's list.
 */
public class IntegrationListItem {
    public String identifier;
    public String dateLastUpdated;
    public boolean isNewIntegration;
}
