/*
 * Configuration for one applet: its AID, TDES keys, name, and the XML and photo data stores to
 * read.
 */
package rpl.android.smartcard.communication.api;

import java.util.List;

public class AppletMetadata{

	public byte AID[];
	public byte[] MACTDesKey;
	public byte[] SessionTDESKey;
	public String Name;
	public List<DataStoreMetadata> XmlDataStores;
	public List<DataStoreMetadata> PhotoDataStores;
}
