package uk.co.ixtetix.android.smartcard.sdk.enums;

/**
 * Why a card was presented.
 */
public enum enumCardReadSwipeType {
    READ
}
