package rpl.android.smartcard.communication.api;

/**
 * ID and expected length of one data store within an applet.
 */
public class DataStoreMetadata{

	public int ID;
	public int Length;
}
