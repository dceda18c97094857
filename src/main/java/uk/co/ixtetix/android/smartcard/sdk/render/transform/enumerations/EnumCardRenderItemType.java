package uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations;

/**
 * Kinds of render item, named as in a render item's renderType.
 */
public enum EnumCardRenderItemType {
    TEXT,
    MULTI_TEXT,
    IMAGE,
    RECTANGLE
}
