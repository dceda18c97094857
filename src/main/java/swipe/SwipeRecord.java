package swipe;

import android.text.format.DateFormat;

import quaveria.enums.enumCardReadMethod;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualification;

/**
 * Swipe records to be filled while reading the database and binding information.
 */
public class SwipeRecord {

  public long rowId;
  public long readTimeMillis;
  public String title;
  public String initial;
  public String surname;
  public String printedDate;
  public byte[] cardImage;
  public byte[] cardImageSmall;
  public byte[] cardBackImage;
  public String cscsNo;
  public float latitude;
  public float longitude;
  public boolean syncPerformed;
  public boolean syncSuccessful;
  public String top;
  public String bottom;
  public List<CSCSQualification> qualifications;
  public String[] tests;
  public String cardType;
  public String issuer;
  public String mifareId;
  /**
   * Stays null until the list item's box is toggled. SwipeListAdapter shows null as unchecked.
   */
  public Boolean checked;      //checkBox Enabled/selected the each list item
  private String expiryDate;
  public boolean isRead;
  public enumCardReadMethod readMethod;
  public long offlineSyncTime;
  public String customFieldsJson;
  public String msSchemeId;


  /**
   * Every field keeps its default; checked and readMethod stay null.
   */
  public SwipeRecord() {
  }

  /**
   * Helper method for formatting sync times
   *
   * @param timeFormat The time format string
   * @return The formatted sync date.
   */
  public String formatSyncTime(String timeFormat) {
    final Calendar sdf = Calendar.getInstance(TimeZone.getDefault());
    // 0 means no sync time was recorded and gives an empty string instead of a 1970 time.
    if (offlineSyncTime == 0) {
      return "";
    } else {
      sdf.setTimeInMillis(offlineSyncTime);
      return (String) DateFormat.format(timeFormat, sdf);
    }
  }

  /**
   * Returns the read time as a string
   *
   * @param format The time format
   * @return The formatted read time.
   */
  public String formatReadTime(String format) {
    final Calendar sdf = Calendar.getInstance(TimeZone.getDefault());
    sdf.setTimeInMillis(readTimeMillis);
    return (String) DateFormat.format(format, sdf);
  }

  /**
   * Returns a string representation of the read date and time.
   *
   * @return The read time as "dd MMM yyyy at k:mm:ss"
   */
  public String formatDateTime() {
    // Both parts use the device's default time zone. A single k writes the hour without a leading
    // zero.
    return String.format("%s at %s", formatReadTime("dd MMM yyyy"), formatReadTime("k:mm:ss"));
  }

  /**
   * Get the number of millis from 1970 when the card expires.
   *
   * @return the number of millis from 1970 when the card expires.
   */
  public long getExpiryMillis() {
    Date expiryDateTime = DateHelpers.dateStringToDate(expiryDate, true);
    // Returns 0 whenever the helper returns null, so callers cannot tell an unreadable date from
    // the epoch.
    return (expiryDateTime != null) ? expiryDateTime.getTime() : 0;
  }

  /**
   * Get the card expiry date.
   *
   * @return the card expiry date.
   */
  public String getExpiryDate() {
    return expiryDate;
  }


  /**
   * Create a swipe record using the values passed to it.
   *
   * @return The created SwipeRecord
   */
  public static SwipeRecord create(
          long rowId,
          String serialNo,
          String title,
          String initial,
          String surname,
          long readTimeMillis,
          String cscsNo,
          byte[] cardImage,
          byte[] cardImageSmall,
          byte[] cardBackImage,
          String cardType,
          float latitude,
          float longitude,
          String expiryDate,
          boolean syncPerformed,
          boolean syncSuccessful,
          String issuer,
          String printedDate,
          String quals,
          List<CSCSQualification> qualifications,
          String tests[],
          String foil,
          String top,
          String bottom,
          String mifareId,
          String env,
          boolean isRead,
          String readMethod,
          long offlineSyncTime,
          String customFieldsJson,
          String msChemeId) {
    // The parameters come in the order SwipeDatabase reads the columns; they are handed on to
    // the constructor by name.
    return new SwipeRecord(rowId, serialNo, title, initial, surname, readTimeMillis, printedDate,
        cardImage, cardImageSmall, cardBackImage, cscsNo, latitude, longitude, expiryDate,
        syncPerformed, syncSuccessful, top, bottom, foil, qualifications, tests, mifareId, issuer,
        quals, cardType, env, isRead, readMethod, offlineSyncTime, customFieldsJson, msChemeId);
  }

  /**
   * Constructor for instantiating this class from the given values.
   */
    public SwipeRecord(
            long rowId,
            String serialNo,
            String title,
            String initial,
            String surname,
            long readTimeMillis,
            String printedDate,
            byte[] cardImage,
            byte[] cardImageSmall,
            byte[] cardBackImage,
            String cscsNo,
            float latitude,
            float longitude,
            String expiryDate,
            boolean syncPerformed,
            boolean syncSuccessful,
            String top,
            String bottom,
            String foil,
            List<CSCSQualification> qualifications,
            String tests[],
            String mifareId,
            String issuer,
            String quals,
            String cardType,
            String env,
            boolean isRead,
            String readMethod,
            long offlineSyncTime,
            String customFieldsJson,
            String msCHemeId) {
        this.rowId = rowId;
        this.readTimeMillis = readTimeMillis;
        this.title = title;
        this.initial = initial;
        this.surname = surname;
        this.printedDate = printedDate;
        // The image arrays are kept as given, not copied, so later changes to the caller's arrays
        // show here.
        this.cardImage = cardImage;
        this.cardImageSmall = cardImageSmall;
        this.cardBackImage = cardBackImage;
        this.expiryDate = expiryDate;
        this.cscsNo = cscsNo;
        this.latitude = latitude;
        this.longitude = longitude;
        this.syncPerformed = syncPerformed;
        this.syncSuccessful = syncSuccessful;
        this.top = top;
        this.bottom = bottom;
        this.qualifications = qualifications;
        this.tests = tests;
        this.cardType = cardType;
        this.issuer = issuer;
        this.mifareId = mifareId;
        this.isRead = isRead;
        // readMethod must exactly match an enumCardReadMethod constant name. Any other value
        // throws IllegalArgumentException, and null throws NullPointerException.
        this.readMethod = Enum.valueOf(enumCardReadMethod.class, readMethod);
        this.offlineSyncTime = offlineSyncTime;
        this.customFieldsJson = customFieldsJson;
        this.msSchemeId = msCHemeId;
    }
}
