package quaveria.enums;

/**
 * How a card was read. SwipeDatabase stores the constant's name (readMethod column), so the names
 * are fixed.
 */
public enum enumCardReadMethod {
    NFC,
    QRCODE,
    SEARCH
}
