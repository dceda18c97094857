/*
 * Carries what is read from one card: XML fields as strings, the raw photo bytes with their
 * decoded Bitmap, the checksums, and lists of qualifications, tests and third-party applet data.
 */
package rpl.android.smartcard.cscs;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class QuaveRiaData {
	public byte[] CardATR;
	public String Schema;
	public String CSCSRegNo;
	public String Title;
	public String Initial;
	public String Surname;
	public String LogoID;
	public String ExpiryDate;
	public String CancelledDate;
	public String Colour;
	public String Scheme;
	public String Type;
	public String IssuedBy;
	public String Foil;
	public String Top;
	public String Bottom;
	public String PrintDate;
	public String Env;
	public String SerialNo;
	public Bitmap Photo;
	public byte[] PhotoData;
	public Bitmap CardFront;
	public Bitmap CardBack;
	public int XmlDataCheckSum;
	public int ImageDataCheckSum;
	public String XMLData;
	/**
	 * The lists start empty so entries can be added without null checks.
	 */
	public ArrayList<String> Tests = new ArrayList<String>(0);
	public ArrayList<String> Qualifications= new ArrayList<String>(0);
	public ArrayList<ThirdPartyAppletData> ThirdPartyApplets= new ArrayList<ThirdPartyAppletData>(0);
}
