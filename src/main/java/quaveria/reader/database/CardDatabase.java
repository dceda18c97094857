/*
 * Adapts the older screens' calls to the swipe database this class extends. insertCardRead and
 * insertCachedSwipe convert their arguments into the forms SwipeDatabase's insert methods take,
 * and getCard turns a stored SwipeRecord back into CardDetails. The remaining methods pass
 * straight through to SwipeDatabase queries.
 */
package quaveria.reader.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;

import quaveria.enums.enumCachedSwipeStatus;
import quaveria.enums.enumCardReadMethod;

import java.util.ArrayList;
import java.util.List;

import swipe.SwipeDatabase;
import swipe.SwipeRecord;

import uk.co.ixtetix.android.smartcard.sdk.client.CardReadInfo;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualification;

/**
 * The card reads and cached QR code reads of the older screens, kept in the swipe database
 * (whose Swipes and CachedSwipes tables grew from these).
 */
public class CardDatabase extends SwipeDatabase {

	public CardDatabase(Context context) {
		super(context);
	}

	/**
	 * Qualification lines are the card's "title|expiry" lines. Returns the new row id, or -1.
	 */
	public long insertCardRead(String serialNo, String title, String initial, String surname, long readTime, String regNo,
			Bitmap cardFront, Bitmap cardThumbnail, Bitmap cardBack, String cardType, float latitude, float longitude,
			String expiryDate, boolean syncPerformed, boolean syncSuccessful, String issuedBy, String printDate,
			String[] qualifications, String[] tests, String foil, String top, String bottom, String mifareId, String env,
			boolean read, enumCardReadMethod readMethod, String qrCodeString, long offlineSyncTime) {
		// The qualification lines are joined with '|' into one string before conversion; for
		// example, {"Title A|expiry A", "Title B"} becomes "Title A|expiry A|Title B".
		List<CSCSQualification> quals = CSCSQualification.convertOldToNewQualification(TextUtils.join("|", qualifications));
		// The two trailing nulls are passed for the swipe insert's final two arguments, which this
		// signature does not take.
		return insertSwipe(serialNo, title, initial, surname, readTime, regNo, cardFront, cardThumbnail, cardBack, cardType,
				latitude, longitude, expiryDate, syncPerformed, syncSuccessful, issuedBy, printDate, quals, tests, foil, top,
				bottom, mifareId, env, read, readMethod, qrCodeString, offlineSyncTime, null, null);
	}

	public CardDetails getCard(long cardId) {
		SwipeRecord swipe = getSwipe(cardId);
		CardDetails card = new CardDetails();
		card.readMethod = swipe.readMethod;
		card.syncPerformed = swipe.syncPerformed;
		card.syncSuccessful = swipe.syncSuccessful;
		card.expiryDate = swipe.getExpiryDate();
		card.cardFront = swipe.cardImage;
		card.cardBack = swipe.cardBackImage;
		card.readDateTime = swipe.readTimeMillis;
		card.offlineSyncTime = swipe.offlineSyncTime;
		// The card's title and initial are stored as firstName and middleName, and cscsNo fills
		// both cscsNumber and cardNumber.
		card.firstName = swipe.title;
		card.middleName = swipe.initial;
		card.surname = swipe.surname;
		card.cscsNumber = swipe.cscsNo;
		card.cardNumber = swipe.cscsNo;
		card.cardType = swipe.cardType;
		card.issuedBy = swipe.issuer;
		card.issuedDate = swipe.printedDate;
		card.mifareId = swipe.mifareId;
		card.latitude = swipe.latitude;
		card.longitude = swipe.longitude;
		card.foil = swipe.foil;
		card.top = swipe.top;
		card.bottom = swipe.bottom;
		List<String> quals = new ArrayList<String>();
		for (CSCSQualification qualification : swipe.qualifications) {
			// Rebuilds the "title|expiry" line format: a qualification with no expiry gives just
			// its title, and otherwise the title, '|' and the expiry formatted as dd/MM/yyyy.
			quals.add(qualification.ExpiryDate == null ? qualification.Title
					: qualification.Title + "|" + DateFormat.format("dd/MM/yyyy", qualification.ExpiryDate));
		}
		card.qualifications = quals.toArray(new String[0]);
		card.tests = swipe.tests;
		return card;
	}

	public long insertCachedSwipe(CachedSwipe cachedSwipe) {
		swipe.CachedSwipe swipe = new swipe.CachedSwipe();
		swipe.cscsNumber = cachedSwipe.cscsNumber;
		swipe.fullName = cachedSwipe.fullName;
		swipe.qrString = cachedSwipe.qrCodeString;
		// Copies the read time, reader name, location name and coordinates from the older read
		// info into the SDK's CardReadInfo, with null as the final argument;
		// cachedSwipe.cardReadInfo must be non-null here.
		swipe.cardReadInfo = new CardReadInfo(cachedSwipe.cardReadInfo.cardReadSwipeDateTime, cachedSwipe.cardReadInfo.readerName,
				cachedSwipe.cardReadInfo.locationName, cachedSwipe.cardReadInfo.longitude, cachedSwipe.cardReadInfo.latitude, null);
		swipe.status = cachedSwipe.status;
		swipe.syncAttempts = cachedSwipe.syncAttempts;
		return insertCachedSwipe(swipe);
	}

	public boolean isQrCodeAlreadyRead(String qrCodeString) {
		return existsByQrString(qrCodeString);
	}

	public long countByStatus(enumCachedSwipeStatus status) {
		return countCachedSwipes(status);
	}

	public long countUnread() {
		return countUnreadSwipes();
	}
}
