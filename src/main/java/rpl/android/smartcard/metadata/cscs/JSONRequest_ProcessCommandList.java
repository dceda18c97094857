/*
 * Holds a request made of completed smart card commands plus the station and card reader IDs, all
 * as public fields.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.communication.api.SmartCardCommandWrapper;

public class JSONRequest_ProcessCommandList
{
	public SmartCardCommandWrapper[] CompletedCommandList;
	public String StationID;
	public String CardReaderID;
	
	public JSONRequest_ProcessCommandList(List<SmartCardCommand> objects, String stationID, String cardReaderID)
	{
        // The array keeps the list's size and order: the command at index n is wrapped by PreJSON
        // into slot n, and an empty list gives an empty array.
        CompletedCommandList = new SmartCardCommandWrapper[objects.size()];
        for (int n = 0; n < objects.size(); n++)
        { 
        	SmartCardCommand object = objects.get(n);
            SmartCardCommandWrapper objWrapper = new SmartCardCommandWrapper();
            objWrapper.PreJSON(object);
            CompletedCommandList[n] = objWrapper;
        }

        StationID = stationID;
        CardReaderID = cardReaderID;
    }
}
