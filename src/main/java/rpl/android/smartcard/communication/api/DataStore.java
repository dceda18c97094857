/*
 * One data store's ID, its content and optional twelve status bytes, sortable by ID.
 */
package rpl.android.smartcard.communication.api;

public class DataStore implements Comparable<DataStore>{

	public int ID;
	public byte[] Data;
	public byte[] StatusBytes; //12	
	
	public byte BlockCount; //0
	public byte BlockLength; //1
	public byte ReadSec; //2
	public byte WriteSec; //3
	public byte UsedCount; //4
	public byte Status; //5
	public byte ReadCounter[]; //6,7
	public byte Checksum[]; //8,9
	public byte DataLength[]; //10,11	
	
	public DataStore(int id, byte[] data){
		
		ID = id;
		Data = data;
	}
	
	/**
	 * Needs at least twelve status bytes, or indexing throws. The three two-byte pairs are copied
	 * into new arrays, while the whole array is kept by reference in StatusBytes.
	 */
	public DataStore(int id, byte[] data, byte[] statusBytes){
		
		ID = id;
		Data = data;
		BlockCount = statusBytes[0];
		BlockLength = statusBytes[1];
		ReadSec = statusBytes[2];
		WriteSec = statusBytes[3];
		UsedCount = statusBytes[4];
		Status = statusBytes[5];		
		ReadCounter = new byte[]{statusBytes[6], statusBytes[7]};
		Checksum = new byte[]{statusBytes[8], statusBytes[9]};
		DataLength = new byte[]{statusBytes[10], statusBytes[11]};
		StatusBytes = statusBytes;
				
	}

	/**
	 * Orders ascending by ID; for example, IDs 3 and 7 give -4.
	 */
	@Override
	public int compareTo(DataStore o) {
		return this.ID - o.ID;
	}
}
