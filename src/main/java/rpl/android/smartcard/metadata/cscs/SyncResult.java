/*
 * Successful outcome of a command-list sync round, holding the commands parsed from the reply and
 * whether syncing should continue. getError always returns null. Each getResult call wraps this
 * object in a new SyncResponseImpl that reads these fields.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.List;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ISyncResponse;

class SyncResult implements IAsyncTaskResult<ISyncResponse> {
	final CSCSProcessCommandListTask task;
	/**
	 * Raw list type. CSCSProcessCommandListTask fills it with SmartCardCommand objects, and
	 * SyncResponseImpl returns it as a List<SmartCardCommand>.
	 */
	final List commands;
	final boolean continueSync;
	
	SyncResult(CSCSProcessCommandListTask task, List commands, boolean continueSync )
	{
		this.task = task;
		this.commands = commands;
		this.continueSync = continueSync;
	};
	
	public ISyncResponse toSyncResponse()
	{
		return new SyncResponseImpl(this);
	};
	
	@Override
	public Exception getError() {
		return null;
	}

	@Override
	public ISyncResponse getResult() {
		return toSyncResponse();
	}
}
