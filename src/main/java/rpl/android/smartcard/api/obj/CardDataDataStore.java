package rpl.android.smartcard.api.obj;

import android.util.Base64;

import rpl.android.util.HexHelpers;

/*
 * CardDataDataStore holds the numeric index of the datastore being read and Base64 encoded string
 * data that represents the data store contents.
 */
public class CardDataDataStore
{
    
    public int index;
    public String dataStore;
    
    public String GetAsciiText()
    {
        if (this.dataStore != null)
        {
            // Get the Base64 data for the datastore as a byte array.
            byte[] blockData = Base64.decode(this.dataStore, Base64.DEFAULT);
            
            // Convert the binary to a string representing the hex values of the byte data.
            // Use the HexHelpers' conversion utility to do this.
            String asHex = HexHelpers.BytesToString(blockData);
            
            // Remove the spaces between characters and then convert the hex string
            // back to an ASCII string
            return HexHelpers.ConvertHexStringToAscii(asHex.replace(" ", ""));
        }
        return "";
    }
}
