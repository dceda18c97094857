/*
 * Vertical alignment of a text item in its box, read through CardRenderTextItem.VAlign.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations;

public enum EnumRenderItemVerticalAlignment {
    NotSet,
    Top,
    Middle,
    Bottom
}
