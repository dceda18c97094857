/*
 * Supplies a station ID, a card reader ID and the list of card commands to process.
 */
package rpl.android.smartcard.interfaces;

import java.util.List;

import rpl.android.smartcard.communication.api.SmartCardCommand;

public interface IProcessCommandListParams
{
    public String StationID();
    public String CardReaderID();
    public List<SmartCardCommand> GetCommands();
}
