package quaveria.enums;

/**
 * State of a cached offline QR read. SwipeDatabase stores the ordinal (status column), so the
 * order is fixed.
 */
public enum enumCachedSwipeStatus {
    PENDING,
    REJECTED
}
