/*
 * Static date and time helpers that format current or given instants with SimpleDateFormat under
 * Locale.UK and parse web API timestamp strings into epoch milliseconds or Date values. They also
 * provide expiry and ordering checks, a coarse "time ago" formatter, and a daylight-saving shift
 * used by two of the methods. The parsing methods catch failures and return 0 or null instead of
 * throwing. Each call builds its own formatter, so no formatter instance is shared.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class DateUtils
{
	/**
	 * Day/month/year pattern used for display.
	 */
	public final static String DATE_FORMAT_UI = "dd/MM/yyyy";

	/**
	 * The month is zero-based as in Calendar, and the seconds and milliseconds keep the current
	 * time's values because set only overwrites the listed fields.
	 */
	public static Date getDate(int year, int month, int day, int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute);
		Date newTime = calendar.getTime();
		return newTime;
	}

	public static Date getCurrentDateTime()
	{
		return new Date(System.currentTimeMillis());
	}

	public static long getCurrentTimeInMilliSecs()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Setting the zone does not change the calendar's epoch millis, so the result is the current
	 * time minus the default zone's DST savings whenever that zone observes daylight time.
	 */
	public static long getCurrentTimeInMilliSecsUTC()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		return adjustForDaylightSaving(calendar.getTimeInMillis(), true);
	}

	public static String getCurrentDateAsString(String formatType)
	{
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat simpleDate = new SimpleDateFormat(formatType, Locale.UK);
		String currDateTime = simpleDate.format(date);
		return currDateTime;
	}

	/**
	 * Formats today's date without a time and parses it back, which gives today's local midnight
	 * in epoch millis, or 0 if parsing fails.
	 */
	public static long getCurrentDateInMS()
	{
		String str = getCurrentDateAsString("dd/MM/yyyy");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
		long retLong = 0;
		Date d = null;
		try
		{
			d = sdf.parse(str);
		}
		catch (Exception ex)
		{
			return 0;
		}
		retLong = d.getTime();
		return retLong;
	}

	/**
	 * Formats the date only, without a time, as seen in UTC.
	 */
	public static String getUTCdatetimeAsString()
	{
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date());
		return utcTime;
	}

	public static String getCurrentDateTimeUTCAsString(Date date)
	{
		if (date == null)
		{
			return "";
		}
		// Uses the default locale's date-time style but shows the time in UTC.
		DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
		dateTimeInstance.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateTimeInstance.format(date);
	}

	public static String getCurrentDateStringPlusMinutes(int addMinutes, String formatType)
	{
		// The product is computed as an int before it is added to the long, so addMinutes must
		// stay within about ±35,791 for it to fit.
		long currentTimeMS = System.currentTimeMillis() + (addMinutes * 60 * 1000);
		Date date = new Date(currentTimeMS);
		return getDateString(date, formatType);
	}

	public static String getCurrentDateTimeString(String formatType)
	{
		return getCurrentDateStringPlusMinutes(0, formatType);
	}

	/**
	 * Returns an empty string for a null date or a pattern SimpleDateFormat rejects, instead of
	 * throwing.
	 */
	public static String getDateString(Date date, String formatType)
	{
		if (date == null)
		{
			return "";
		}
		try
		{
			return new SimpleDateFormat(formatType, Locale.UK).format(date);
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public static long getWebAPIDateStringToMilliseconds(String dateToConvert)
	{
		long retDate = 0;
		if (dateToConvert != "" && dateToConvert != null)
		{
			String tmpDate = dateToConvert.replace("T", " ").replace("Z", "");
			// Dropping eight characters removes a dot and seven fractional digits, so input shaped
			// like yyyy-MM-ddTHH:mm:ss.fffffffZ leaves the 19-character yyyy-MM-dd HH:mm:ss part,
			// which is parsed in the device zone.
			tmpDate = tmpDate.substring(0, tmpDate.length() - 8);
			String pattern = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.UK);
			try
			{
				retDate = sdf.parse(tmpDate).getTime();
			}
			catch (Exception ex)
			{
			}
		}
		return retDate;
	}

	public static long getWebAPIDateStringInMilliSecs(String dateToConvert)
	{
		long retDate = 0;
		// Input shorter than the 19-character yyyy-MM-ddTHH:mm:ss form returns 0 without parsing.
		if (dateToConvert != null && dateToConvert.length() >= 19)
		{
			boolean hasTimeZone = false;
			// A Z anywhere in the string makes the parse use UTC; otherwise the device zone is
			// used.
			if (dateToConvert.contains("Z"))
			{
				hasTimeZone = true;
			}
			String pattern = "";
			String str = dateToConvert.replace("T", " ").replace("Z", "");
			// Anything past 19 characters after T and Z are removed is read as a millisecond field
			// after a dot.
			if (str.length() > 19)
			{
				pattern = "yyyy-MM-dd HH:mm:ss.SSS";
			}
			else
			{
				pattern = "yyyy-MM-dd HH:mm:ss";
				// It must be 19 chars at this point (yyyy-MM-dd HH:mm:ss), so in future if anything added before 19, like Z, we chop it off
				str = str.substring(0, 19);
			}
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.UK);
			if (hasTimeZone)
			{
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			try
			{
				retDate = sdf.parse(str).getTime();
			}
			catch (Exception ex)
			{
			}
		}
		return retDate;
	}

	public static Date getWebAPIDateValue(String dateToConvert)
	{
		Date retDate = null;
		if (dateToConvert == null)
		{
			return null;
		}
		else if (dateToConvert != "")
		{
			// Parses only the first 19 characters in the device zone, so fractional seconds and
			// the Z marker are discarded.
			String str = dateToConvert.replace("T", " ").replace("Z", "").substring(0, 19);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
			try
			{
				retDate = sdf.parse(str);
			}
			catch (Exception ex)
			{
			}
		}
		return retDate;
	}

	/**
	 * Returns 0 for a null date string, a null pattern or a parse failure.
	 */
	public static long getWebAPIShortDateStringInMilliSecs(String dateToConvert, String formatType)
	{
		long retDate = 0;
		if (dateToConvert == null || formatType == null)
		{
			return 0;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formatType, Locale.UK);
		try
		{
			Date d = sdf.parse(dateToConvert);
			retDate = d.getTime();
		}
		catch (ParseException e)
		{
			retDate = 0;
		}
		return retDate;
	}

	public static boolean hasLocalDateExpired(long localDate)
	{
		boolean hasExpired = false;
		long currentTimeMS = System.currentTimeMillis();
		// The date counts as expired once now passes localDate plus one day minus one second,
		// which is 86,399,000 ms after localDate.
		if (currentTimeMS > ((localDate + (24 * 60 * 60 * 1000)) - 1000))
		{
			hasExpired = true;
		}
		return hasExpired;
	}

	public static Long dateToMilliSecs(Date d)
	{
		return d.getTime();
	}

	/**
	 * Accepts a bare number or a form with the number in parentheses, and ignores anything after a
	 * plus sign, so "x(1000+0100)" gives new Date(1000); text that is not numeric makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public static Date getMilliSecStringToDate(String milliSecsDate)
	{
		Date retDate = null;

		if (milliSecsDate != null)
		{
			int start = milliSecsDate.indexOf("(") + 1;
			int end = milliSecsDate.indexOf(")");
			if(start > 0)
			{
				milliSecsDate = milliSecsDate.substring(start, end);
			}

			String[] dateTisplit = milliSecsDate.split("\\+");
			long millisecs = Long.valueOf(dateTisplit[0]);
			retDate = new Date(millisecs);
		}
		return retDate;
	}

	/**
	 * A null first date is never newer, and a non-null first date beats a null second. Otherwise
	 * both are parsed with getWebAPIDateValue, and false is returned if either fails to parse or
	 * the two times are equal.
	 */
	public static boolean isDateNewer(String date1, String date2)
	{
		if (date1 == null)
		{
			return false;
		}
		if (date2 == null)
		{
			return true;
		}
		Date d1 = DateUtils.getWebAPIDateValue(date1);
		Date d2 = DateUtils.getWebAPIDateValue(date2);
		if (d1 != null && d2 != null)
		{
			if (d1.getTime() > d2.getTime())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the largest unit, from year down to second, that fits at least once and reports the
	 * whole count of that unit; a year counts as 365 days and a month as 30.
	 */
	public static class TimeAgo
	{

		/**
		 * times and timesString are parallel lists read at the same index, largest unit first.
		 */
		public static final List<Long> times = Arrays.asList(
				TimeUnit.DAYS.toMillis(365),
				TimeUnit.DAYS.toMillis(30),
				TimeUnit.DAYS.toMillis(1),
				TimeUnit.HOURS.toMillis(1),
				TimeUnit.MINUTES.toMillis(1),
				TimeUnit.SECONDS.toMillis(1));
		public static final List<String> timesString = Arrays.asList("year", "month", "day", "hour", "minute", "second");

		public static String toDuration(long duration)
		{

			StringBuffer res = new StringBuffer();
			for (int i = 0; i < TimeAgo.times.size(); i++)
			{
				Long current = TimeAgo.times.get(i);
				// Integer division truncates, so 90,000,000 ms holds one 86,400,000 ms day and
				// gives "1 day ago", while two full days give "2 days ago".
				long temp = duration / current;
				if (temp > 0)
				{
					res.append(temp).append(" ").append(TimeAgo.timesString.get(i)).append(temp > 1 ? "s" : "").append(" ago");
					break;
				}
			}
			// Durations under one second, or negative ones, leave res empty.
			if ("".equals(res.toString()))
			{
				return "0 second ago";
			}
			else
			{
				return res.toString();
			}
		}
	}

	/**
	 * The shift depends only on whether the default zone observes daylight time, not on the
	 * instant passed in. localToUTC subtracts the zone's DST savings, and the other direction adds
	 * them.
	 */
	private static long adjustForDaylightSaving(long dateInMillisecs, boolean localToUTC)
	{
		TimeZone tz = TimeZone.getDefault();
		if (tz.useDaylightTime())
		{
			if (localToUTC)
			{
				dateInMillisecs = dateInMillisecs - tz.getDSTSavings();
			}
			else
			{
				dateInMillisecs = dateInMillisecs + tz.getDSTSavings();
			}
		}
		return dateInMillisecs;
	}

	public static String milliSecondsToLocalDateTime(long milliSeconds, boolean adjustForDaylightSavings, String dateFormatType)
	{
		// With adjustment, the instant is moved forward by the DST savings and formatted in the
		// default zone; without it, Android's DateFormat formats the unshifted instant.
		if (adjustForDaylightSavings)
		{
			long milliSecondsAdjusted = adjustForDaylightSaving(milliSeconds, false);
			Date dt = new Date(milliSecondsAdjusted);
			SimpleDateFormat f = new SimpleDateFormat(dateFormatType, Locale.UK);
			f.setTimeZone(TimeZone.getDefault());
			return f.format(dt);
		}
		else
		{
			return android.text.format.DateFormat.format(dateFormatType, milliSeconds).toString();
		}
	}

	/**
	 * Calendar.add clamps the day, so adding one month to the 31st lands on the last day of a
	 * shorter month; a negative count moves back.
	 */
	public static long addToDate(int months)
	{
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MONTH, months);

		return now.getTimeInMillis();
	}

}
