package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Outcome of a QR code read.
 */
public enum enumQRCodeReadResult {
    SUCCESS,
    OFFLINE,
    QRCODE_EXPIRED,
    QRCODE_UNAUTHORISED,
    QRCODE_UNKNOWN,
    RETRY_LATER,
    SERVER_REJECTED,
    SERVICE_ERROR,
    TIMEOUT
}
