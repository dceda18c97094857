package rpl.android.smartcard.metadata.cscs;

import java.util.Date;

import rpl.android.smartcard.interfaces.IQualificationData;

/**
 * A qualification line on the back of the card: its label and expiry date (null when none).
 */
public class CSCSQualification implements IQualificationData
{
	public String Title;
	public Date ExpiryDate;

	public CSCSQualification(String title, Date expiryDate)
	{
		Title = title;
		ExpiryDate = expiryDate;
	}

	@Override
	public Date GetExpiryDate()
	{
		return ExpiryDate;
	}

	@Override
	public String GetTitle()
	{
		return Title;
	}
}
