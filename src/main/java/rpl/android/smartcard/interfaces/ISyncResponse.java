/*
 * The result of a sync step: the commands to run and whether syncing should continue.
 */
package rpl.android.smartcard.interfaces;

import java.util.List;

import rpl.android.smartcard.communication.api.SmartCardCommand;

public interface ISyncResponse
{
    public List<SmartCardCommand> GetCommands();
    public boolean GetContinueSync();
}
