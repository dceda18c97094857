package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Condition implementation for working with dates.
 */

public class DateCondition implements IConditionMeets {
    /**
     * Meets looks the field up in lowercase. A field date that parses in neither form gives false,
     * which counts as met when assertCondition is false.
     */
    private String fieldName;
    private String op;
    private Boolean assertCondition;
    /**
     * The condition's own date; comparisons read as "field date op dateToMatch".
     */
    private Date dateToMatch;

    public DateCondition(String fieldName, Date date, String op, Boolean assertCondition) {
        this.fieldName = fieldName;
        this.dateToMatch = date;
        this.op = op;
        this.assertCondition = assertCondition;
    }

    /**
     * Accepts "<month>-yyyy" such as "Jan-2018" or "January-2018". The last four chars are the
     * year, everything before the separator is the month, matched ignoring case, and unknown month
     * names return null.
     */
    private Date ConvertMonthYearToDate(String monthYearDate) {
        // Monthname-yyyy

        if (monthYearDate == null || monthYearDate.length() < 7) {
            return null;
        }

        // For "Jan-2018" (length 8) this takes chars 0..2, "Jan". The separator char itself is
        // never checked.
        String lowerCaseMonth = monthYearDate.substring(0,monthYearDate.length()-5);
        int year;
        try {
            year = Integer.parseInt(monthYearDate.substring(monthYearDate.length()-4));
        } catch (NumberFormatException e) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.clear();

        switch (lowerCaseMonth.toLowerCase()) {
            case "apr":
            case "april":
                // The day is fixed at 1, so a month-year field is compared as the first of that
                // month.
                c.set(year,Calendar.APRIL,1);
                break;
            case "aug":
            case "august":
                c.set(year,Calendar.AUGUST,1);
                break;
            case "dec":
            case "december":
                c.set(year,Calendar.DECEMBER,1);
                break;
            case "feb":
            case "february":
                c.set(year,Calendar.FEBRUARY,1);
                break;
            case "jan":
            case "january":
                c.set(year,Calendar.JANUARY,1);
                break;
            case "jul":
            case "july":
                c.set(year,Calendar.JULY,1);
                break;
            case "jun":
            case "june":
                c.set(year,Calendar.JUNE,1);
                break;
            case "mar":
            case "march":
                c.set(year,Calendar.MARCH,1);
                break;
            case "may":
                c.set(year,Calendar.MAY,1);
                break;
            case "nov":
            case "november":
                c.set(year,Calendar.NOVEMBER,1);
                break;
            case "oct":
            case "october":
                c.set(year,Calendar.OCTOBER,1);
                break;
            case "sep":
            case "september":
                c.set(year,Calendar.SEPTEMBER,1);
                break;
            default:
                return null;
        }

        Date d = c.getTime();

        return d;
    }

    /**
     * Determines whether this implemented condition is met or not.
     *
     * @param dateToTest The date to test against the rules associated with this condition.
     * @return True if the incoming date meets the date rules associated with this condition.
     */
    private boolean DataValueMatch(String dateToTest) {
        // 1) 01 - Feb - 2018 - (Match exact date)
        SimpleDateFormat shortDateExpectedFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        try {
            // SimpleDateFormat.parse reads from the start of the text and may leave trailing text
            // unread. Only a parse failure falls back to the month-year form.
            Date d = shortDateExpectedFormat.parse(dateToTest);
            return MeetsCondition(d);
        } catch (Exception ex) {
            // 2) Jan - 2018 OR January-2018 - (Month year EXACT match) to be turned into - 01-Jan-2018
            Date d = ConvertMonthYearToDate(dateToTest);
            if (d != null) {
                return MeetsCondition(d);
            }
        }

        // Reached when neither format gives a date.
        return false;
    }

    /*
    Evaluates the fromInput to determine if the input parameter represent a date condition.
    If the input parameter represents date condition then a new DateCondition object is
    returned. If it does not then null is returned.
     */

    public static IConditionMeets IAmCondition(String fieldName, String fromInput, Boolean assertCondition) {
        //See if we have a date based field name or value?
        if ((fromInput == null) || (fromInput.length() < 8)) { return null; }

        //Did we start with one of the date operators?
        if (    !fromInput.startsWith("d=:")    &&
                !fromInput.startsWith("d>:")    &&
                !fromInput.startsWith("d<:")    &&
                !fromInput.startsWith("d<=:")   &&
                !fromInput.startsWith("d>=:"))  { return null; }

        //Work out what operator has been used
        String op = fromInput.substring(1, fromInput.charAt(2) == ':' ? 2 : 3);

        //Save off the substring that represents the date used.
        int opBreaker = fromInput.charAt(2) == ':' ? 3 : 4;
        // The prefixes are "d=:", "d>:", "d<:", "d<=:" and "d>=:". For "d>=:today" op is ">=" and
        // the date starts at index 4; for "d>:today" op is ">" and it starts at index 3. The
        // minimum length of 8 fits the shortest form, "d=:today".
        String date = fromInput.substring(opBreaker);

        //Supported formats are:
        //  13-Jun-2018 Specific date
        //  today       The current date
        //  today+nnn   nnn days from today
        //  today-nnn   nnn days before today
        try
        {
            //Attempt to locate a full and precise date like 13-Jun-2018
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            // A parsed date carries a midnight time.
            Date d = format.parse(date);
            return new DateCondition(fieldName, d, op, assertCondition);
        }
        catch (Exception ex)
        {
            //Expected value not today or some offset from today we have not matched.
            if (!date.toLowerCase().startsWith("today")) {return null;}

            //If the date is just 'today' then we know we have a condition to use
            if (date.toLowerCase().equals("today")) {
                Calendar today = Calendar.getInstance();
                today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                today.set(Calendar.MILLISECOND, 0);
                return new DateCondition(fieldName,today.getTime(),op, assertCondition);
            }

            //If the length of the date block does not have at least 'today+n' length
            // i.e. representing today plus some number of days then return null as we can assume
            // that this is not a valid match.
            if (date.length() <7) { return null;}

            // For "today+14" index 5 is '+' and "14" is the day offset; "today-3" moves back three
            // days.
            char signToSearch = date.charAt(5);
            String daysFromToday = date.substring(6);

            // If the offset is not a valid number then there is no condition
            try {
                int offset = Integer.parseInt(daysFromToday);
                // The time of day is set to midnight and only the day shifts.
                Calendar c = Calendar.getInstance(); // this takes current date
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (signToSearch == '+') { c.add(Calendar.DAY_OF_YEAR, offset); }
                else if (signToSearch == '-') { c.add(Calendar.DAY_OF_YEAR,offset * -1); }
                else { return null; }
                return new DateCondition(fieldName, c.getTime(), op, assertCondition);
            } catch (Exception e) { return null; }
        }
    }

    /*
    Determines if the dateToMatch represents the target date according to the operator used.
    The operator can be <,>,=, <= or >=.
    Return true if the appropriate relationship exists between the two date.
     */
    private boolean MeetsCondition(Date dateToConsider)
    {
        // ">" holds when the field date is after dateToMatch, e.g. "d>:01-Jan-2018" holds for
        // 05-Jan-2018, and "<" holds when it is before. "=" compares to the millisecond.
        switch (op)
        {
            case ">":
                return this.dateToMatch.compareTo(dateToConsider) < 0;
            case "=":
                return this.dateToMatch.compareTo(dateToConsider) == 0;
            case "<":
                return this.dateToMatch.compareTo(dateToConsider) > 0;
            case ">=":
                return this.dateToMatch.compareTo(dateToConsider) <= 0;
            case "<=":
                return this.dateToMatch.compareTo(dateToConsider) >= 0;
            default:
                // IAmCondition only produces the five handled operators. Any other op given to the
                // constructor is never met.
                return false;
        }
    }

    /**
     * Deterimne whether the condition contained in this object instance is met or not.
     *
     * @param fieldData The set of key value pairs to search for the field name given on
     *                  object construction.
     * @return True if the fieldName parameter provided on object construction is present in
     * fieldData and the date associated with that field meets the operator-date pairing
     * passed as arguments to this object on construction.
     */
    @Override
    public boolean Meets(HashMap<String, String> fieldData) {
        //Has this object being called appropriately?
        if (StringUtils.isBlank(fieldName) || fieldData == null) {return false;}

        //Determine if the retrieved value is appropriate?
        return  fieldData.containsKey(fieldName.toLowerCase()) &&
                DataValueMatch(fieldData.get(fieldName.toLowerCase())) == assertCondition;
    }
}
