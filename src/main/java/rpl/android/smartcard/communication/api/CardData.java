/*
 * Everything read from one card: serial, ATR, last-updated value, and the primary, secondary and
 * third-party applet data. Both lists start empty.
 */
package rpl.android.smartcard.communication.api;

import java.util.ArrayList;
import java.util.List;

public class CardData{

	public String Serial;
	public byte[] ATR;
	public AppletData PrimaryApplet;
	public List<AppletData> SecondaryApplets = new ArrayList<AppletData>();
	public List<AppletData> ThirdPartyApplets = new ArrayList<AppletData>();
	public Long LastUpdated;
}
