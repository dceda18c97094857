/*
 * The outcomes a QR code card read can report.
 */
package rpl.android.smartcard.api.enums;

public enum enumQRCodeReadResult
{
    QRCODE_UNKNOWN,
    TIMEOUT,
    SERVICE_ERROR,
    RETRY_LATER,
    SUCCESS,
    SERVER_REJECTED,
    QRCODE_EXPIRED,
    OFFLINE
}
