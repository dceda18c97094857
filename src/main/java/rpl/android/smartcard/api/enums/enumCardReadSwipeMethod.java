/*
 * How a card read was taken. QRCODE is its only value.
 */
package rpl.android.smartcard.api.enums;

public enum enumCardReadSwipeMethod
{
    QRCODE
}
