/*
 * Pairs a sync-required flag with an error message; the constructor's success argument becomes
 * SyncRequired.
 */
package rpl.android.smartcard.metadata.cscs;

public class JSONResponse_CheckSyncStatus
{
	public boolean SyncRequired;
	public String ErrorMessage;
	
	public JSONResponse_CheckSyncStatus(boolean success, String message)
	{
		SyncRequired = success;
		ErrorMessage = message;
	}
}
