/*
 * Read-only view of a SyncResult. Each call reads the parent's command list and continue flag
 * directly, so it returns the same list object rather than a copy.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.interfaces.ISyncResponse;

class SyncResponseImpl implements ISyncResponse {

	final SyncResult parent;
	
	SyncResponseImpl(SyncResult parent)
	{
		this.parent = parent;
	};
	
	@Override
	public List<SmartCardCommand> GetCommands() {
		return parent.commands;
	}

	@Override
	public boolean GetContinueSync() {
		return parent.continueSync;
	}

}
