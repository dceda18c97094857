/*
 * The kind of card swipe recorded. READ is its only value.
 */
package rpl.android.smartcard.api.enums;

public enum enumCardReadSwipeType
{
    READ
}
