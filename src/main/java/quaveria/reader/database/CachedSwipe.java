package quaveria.reader.database;

import quaveria.enums.enumCachedSwipeStatus;

import rpl.android.smartcard.api.obj.CardReadInfo;

/**
 * A QR code read that could not be checked with the server, kept until it can be.
 */
public class CachedSwipe {
	public String cscsNumber;
	public String fullName;
	public String qrCodeString;
	public long swipeTime;
	public int syncAttempts;
	public CardReadInfo cardReadInfo;
	public enumCachedSwipeStatus status;
}
