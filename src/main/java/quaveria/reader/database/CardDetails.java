package quaveria.reader.database;

import android.text.format.DateFormat;

import quaveria.enums.enumCardReadMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A saved card read as the card screens show it.
 */
public class CardDetails {
	public enumCardReadMethod readMethod;
	public boolean syncPerformed;
	public boolean syncSuccessful;
	public String expiryDate;
	public byte[] cardFront;
	public byte[] cardBack;
	public long readDateTime;
	public long offlineSyncTime;
	public String firstName;
	public String middleName;
	public String surname;
	public String cscsNumber;
	public String cardNumber;
	public String cardType;
	public String issuedBy;
	public String issuedDate;
	public String mifareId;
	public float latitude;
	public float longitude;
	public String foil;
	public String top;
	public String bottom;
	public String[] qualifications;
	public String[] tests;

	public String formatReadDateTime(String format) {
		return DateFormat.format(format, readDateTime).toString();
	}

	/**
	 * Null when no offline sync time was recorded.
	 */
	public String formatOfflineSyncDateTime(String format) {
		return offlineSyncTime > 0 ? DateFormat.format(format, offlineSyncTime).toString() : null;
	}

	/**
	 * The card's print date (dd/MM/yyyy) in the given format, or as stored when it does not parse.
	 */
	public String formatIssuedDate(String format) {
		try {
			Date date = new SimpleDateFormat("dd/MM/yyyy").parse(issuedDate);
			return DateFormat.format(format, date).toString();
		} catch (Exception e) {
			return issuedDate;
		}
	}
}
