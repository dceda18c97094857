package uk.co.ixtetix.android.smartcard.sdk.common.helpers;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as cards and servers write them.
 */
public class DateHelpers {

    /**
     * Formats tried in turn when reading a card date; the ones without a day or a month name a
     * whole month.
     */
    private static final String[] CARD_DATE_FORMATS = {
            "dd/MM/yyyy", "yyyy-MM-dd", "dd MMM yyyy", "dd-MM-yyyy", "MM/yyyy", "MMMM yyyy", "MMM yyyy", "yyyy"
    };

    public static String toISO8601UTC(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Reads a card date, or null. With endOfPeriod a date that names only a month (or a year)
     * means its last day, and a day means its last millisecond, as an expiry date does.
     */
    public static Date dateStringToDate(String dateString, boolean endOfPeriod) {
        if (dateString == null) {
            return null;
        }
        String text = dateString.trim();
        for (String pattern : CARD_DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date == null || position.getIndex() != text.length()) {
                continue;
            }
            if (endOfPeriod) {
                Calendar calendar = Calendar.getInstance(Locale.UK);
                calendar.setTime(date);
                if (!pattern.contains("d")) {
                    calendar.add(pattern.contains("M") ? Calendar.MONTH : Calendar.YEAR, 1);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                calendar.add(Calendar.MILLISECOND, -1);
                date = calendar.getTime();
            }
            return date;
        }
        return null;
    }

    public static Date tryParseDateStringToDate(String dateString) {
        return dateStringToDate(dateString, false);
    }

    public static String getDateString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.UK).format(date);
    }

    /**
     * The card date in this format, or the text as it was when it isn't a date.
     */
    public static String attemptDateFormat(String dateString, String pattern) {
        Date date = dateStringToDate(dateString, false);
        return date == null ? dateString : getDateString(date, pattern);
    }

    public static String convertDateString(String dateString, String pattern) {
        return attemptDateFormat(dateString, pattern);
    }
}
