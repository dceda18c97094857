package uk.co.ixtetix.android.smartcard.sdk.common;

/**
 * A named extra field printed on a card.
 */
public class CustomField {
    public String name;
    public String value;

    public CustomField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
