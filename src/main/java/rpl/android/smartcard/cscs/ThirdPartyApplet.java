/*
 * A plain holder pairing an applet type number with the raw applet name and XML bytes.
 */
package rpl.android.smartcard.cscs;

public class ThirdPartyApplet
{
	public int AppletType;
	public byte[] AppletName;
	public byte[] XmlData;
}
