/*
 * Supplies a station ID, a card reader ID and a command list through the IProcessCommandListParams
 * accessors; the fields are private and have no setters, so they are fixed at construction.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;

public class ProcessCommandListParams implements IProcessCommandListParams
{
    private String stationId;
    private String cardReaderId;
    private List<SmartCardCommand> commands;
    
    /**
     * Arguments are stored as given, including null; the command list is kept by reference, so
     * later changes the caller makes to it show through GetCommands.
     */
    public ProcessCommandListParams(String StationID, String CardReaderID,
                                    List<SmartCardCommand> Commands)
    {
        this.stationId = StationID;
        this.cardReaderId = CardReaderID;
        this.commands = Commands;
    }
    
    @Override
    public String CardReaderID()
    {
        return this.cardReaderId;
    }
    
    @Override
    public List<SmartCardCommand> GetCommands()
    {
        return this.commands;
    }
    
    @Override
    public String StationID()
    {
        return this.stationId;
    }
}
