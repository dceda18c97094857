/*
 * Vertical text alignment. NotSet replaces missing or unmatched names.
 */
package rpl.android.cardrendertransform.enumerations;

public enum EnumRenderItemVerticalAlignment
{
    NotSet,
    Top,
    Middle,
    Bottom
}
