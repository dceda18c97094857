/*
 * Data read from one applet: its identifiers plus its XML and photo data stores.
 */
package rpl.android.smartcard.communication.api;

import java.util.List;

public class AppletData {
	public byte[] AppletName;
	public byte[] AID;
	public byte[] PrefixAID;
	public List<DataStore> XmlDataList;
	public List<DataStore> PhotoDataList;
}
