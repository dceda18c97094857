/*
 * Horizontal alignment of a text item in its box, read through CardRenderTextItem.HAlign.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations;

public enum EnumRenderItemHorizontalAlignment {
    NotSet,
    Left,
    Middle,
    Right
}
