/*
 * Horizontal text alignment. NotSet replaces missing or unmatched names.
 */
package rpl.android.cardrendertransform.enumerations;

public enum EnumRenderItemHorizontalAlignment
{
    NotSet,
    Left,
    Middle,
    Right
}
