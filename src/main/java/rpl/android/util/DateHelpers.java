/*
 * Static helpers that convert between date text and epoch milliseconds and build current-time
 * strings. getCurrentTimeUTC_API writes the /Date(ms+offset)/ form, and StringToDate reads it
 * back, discarding the offset.
 */
package rpl.android.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelpers {

	public static long parseDateTicks(String str, String format){		
    	// Returns 0 for an empty string or for text that does not match format; str must not be
    	// null, since equals is called on it.
    	long ticks = 0;
    	
    	if(!str.equals("")){
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
					
			try {
				Date date = formatter.parse(str);
				ticks = date.getTime();
			} catch (ParseException e) {}
		}
		
		return ticks;
    }

	public static long getCurrentTimeTicks() {
		
		// The calendar's zone does not change getTime, which is always milliseconds since the
		// epoch.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
	    Date today = calendar.getTime();
	    
	    return today.getTime();
    }
	
	public static long getNextSixMonthTicks() {
		
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		
		// Adding months clamps the day of month to the length of the target month, so the last day
		// of a long month maps to the last day six months later.
		calendar.add(Calendar.MONTH, 6);
	    
		Date today = calendar.getTime();
	    
	    return today.getTime();
    }
	
	/**
	 * Takes a ticks date/time and converts it to a string for the default TimeZone in format 
	 * "dd/MM/yyyy kk:mm:ss"
	 * @param ticks the time in milliseconds
	 * @return the formatted date/time
	 */
	public static String convertTicksToDateTime(long ticks) {
		
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		
		calendar.setTimeInMillis(ticks);
		
		return (String) DateFormat.format("dd/MM/yyyy kk:mm:ss", calendar);
	}
	
	public static String getCurrentTimeUTC() {
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		
		Date today = calendar.getTime();
		
		calendar.setTimeInMillis(today.getTime());
		
		return (String) DateFormat.format("yyyy-MM-ddTkk:mm:ss", calendar);
	}
	
	public static String getCurrentTimeUTC_API() {
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		
		Date today = calendar.getTime();
		
		calendar.setTimeInMillis(today.getTime());
		
		// The +0100 suffix is fixed text, while the milliseconds come straight from the clock.
		return "/Date(" + calendar.getTimeInMillis() + "+0100)/";
	}
	
	public static Date StringToDate(String dateString) {
        if (dateString != null) 
        {
            // Takes the text between the first ( and the first ), then splits off a sign-led
            // offset that follows a digit, so /Date(1000+0100)/ gives 1000 ms; input without
            // parentheses makes substring throw.
            String milis = dateString.substring(dateString.indexOf("(") + 1, dateString.indexOf(")"));
            milis = milis.split("(?<=\\d)[+-]")[0];
            return new Date(Long.valueOf(milis));
        }
        return null;
    }
}
