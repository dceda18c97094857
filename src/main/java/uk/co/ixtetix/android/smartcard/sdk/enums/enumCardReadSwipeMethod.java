package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * How a card was presented to the reader.
 */
public enum enumCardReadSwipeMethod {
    QRCODE
}
