/*
 * Holds card fields as public values set by other code and serves them through ICardInfo, parsing
 * the date strings afresh on every call. Expiry comes from month-and-year text and is moved to the
 * last second of that month. Cancellation is any dd-MM-yyyy date that parses, and IsValid returns
 * true whatever the fields hold.
 */
package rpl.android.smartcard.metadata.cscs;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.interfaces.ICardInfo;

public class CSCSCardInfo implements ICardInfo {

    public String XMLData;

    public byte[] CardATR;

    public String SuspendedDate;
    public String CancelledDate;

    public String Title;
    public String Initial;
    public String Surname;
    public String Firstname;

    public String Scheme;
    
    public String Type;
    public String PrintDate;
    public int XmlDataCheckSum;
    public int ImageDataCheckSum;
    public String Top;
    public String Bottom;
    public String Foil;

    public Bitmap CardFront;
    public Bitmap CardBack;
    public String Env;
    public String CSCSRegNo;
    public String Colour;
    public Bitmap Photo;
    public byte[] PhotoData;

    public ArrayList<String> Qualifications = new ArrayList<String>();
    public ArrayList<String> Tests = new ArrayList<String>();

    public List<CSCSQualification> CSCSQualifications = new ArrayList<CSCSQualification>();
    public List<CSCSTest> CSCSTests = new ArrayList<CSCSTest>();

    public String SerialNo;
    public String Schema;
    public String IssuedBy;
    public String LogoID;
    public String ExpiryDate;

	@Override
	public Boolean IsValid() {
		return true;
	}

	@Override
	public Boolean IsCancelled() {
		// A parse failure, including a null CancelledDate, leaves GetCancelledDate null, so such
		// cards count as not cancelled.
		return GetCancelledDate() != null;
	}

	@Override
	public Date GetExpiryDate() {
		// Expiry date in MMM yyyy / MMMM yyyy format
		// Eg. Jan 2016
		// Eg. January 2016
		// To figure out last day of month add one to month we have and set date to 1st day then remove one second		
		
		Date date = null;
		boolean success = false;
		try
		{
			// The two formats are tried in turn and their exceptions are swallowed. If neither
			// parses, including when ExpiryDate is null, the method returns null.
			date = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).parse(ExpiryDate);
			success = true;
		}
		catch (Exception e)
		{
			
		}
		
		if (success == false)
		{
			try
			{
				date = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).parse(ExpiryDate);
				success = true;
			}
			catch (Exception e)
			{
				
			}
		}
				
		if (success == true)
		{
			// Example: "Jan 2016" parses to 1 Jan 2016 00:00. Adding a month gives 1 Feb 2016, and
			// removing a second gives 31 Jan 2016 23:59:59.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR,  0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.SECOND, -1);
			date = calendar.getTime();
		}
		
		return date;		
	}

	@Override
	public Date GetCancelledDate() {
		// Cancelled date in dd-MM-yyyy		
		Date date = null;
		try
		{
			// SimpleDateFormat is lenient by default, so an out-of-range day rolls over:
			// "31-02-2016" parses as 2 March 2016.
			date = new SimpleDateFormat("dd-MM-yyyy").parse(CancelledDate);
		}
		catch (Exception e)
		{
			
		}
		return date;
	}

	@Override
	public Boolean HasExpired() {
		Date today = new Date();
		Date expiredDate = GetExpiryDate();
		// An expiry that won't parse counts as not expired. Otherwise the card stays unexpired
		// until after the last second of its expiry month.
		if (expiredDate != null)
		{
			if (today.after(expiredDate))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String GetSerial() {
		return SerialNo;
	}

	@Override
	public String GetFullName() {
		// Empty or null parts are skipped, and a present Title or Initial adds a trailing space.
		// Title "Mr" with Surname "Smith" gives "Mr Smith", while no Surname leaves "Mr ".
		String fullName = "";
		if (StringUtils.isNotEmpty(Title))
		{
			fullName = fullName + Title + " ";
		}
		if (StringUtils.isNotEmpty(Initial))
		{
			fullName = fullName + Initial + " ";
		}
		if (StringUtils.isNotEmpty(Surname))
		{
			fullName = fullName + Surname;
		}
		return fullName;
	}

	@Override
	public Bitmap GetPhoto() {
		return Photo;
	}

	@Override
	public String GetSchemeId() {
		return Scheme;
	}

	@Override
	public String GetCardNo() {
		return CSCSRegNo;
	}

	@Override
	public HashMap<String, String> GetCustomFields() {
		// Returns the field itself, so edits made by callers change this object's map.
		return CustomFieldMap;
	}

	public HashMap<String, String> CustomFieldMap = new HashMap<String, String>();
}
