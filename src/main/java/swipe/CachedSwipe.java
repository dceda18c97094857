package swipe;

import quaveria.enums.enumCachedSwipeStatus;

import uk.co.ixtetix.android.smartcard.sdk.client.CardReadInfo;

/**
 * A QR code read kept in the CachedSwipes table until the server has checked it. The fields
 * follow the table's columns (SwipeDatabaseHelper.fromCursor); cardReadInfo holds when, where and
 * by whom the card was read.
 */
public class CachedSwipe {
    public long id;
    public String cscsNumber;
    public String fullName;
    public String qrString;
    public CardReadInfo cardReadInfo = new CardReadInfo(null, null, null, 0, 0, null);
    public enumCachedSwipeStatus status;
    public String statusMessage;
    public long lastSyncAttemptTimeStamp;
    public int syncAttempts;
}
