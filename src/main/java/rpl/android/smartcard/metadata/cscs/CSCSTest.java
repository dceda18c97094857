/*
 * A card test as IQualificationData, holding only a title and never an expiry date.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.Date;

import rpl.android.smartcard.interfaces.IQualificationData;

public class CSCSTest implements IQualificationData
{
	public String Title;

	public CSCSTest(String title)
	{
		Title = title;
	}

	@Override
	public Date GetExpiryDate()
	{
		// Null for every test, as for a qualification without an expiry date.
		return null;
	}

	@Override
	public String GetTitle()
	{
		return Title;
	}
}
