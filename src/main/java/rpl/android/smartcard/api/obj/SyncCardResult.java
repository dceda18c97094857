/*
 * Adds to a read result whether a sync was attempted, whether it succeeded, and the exception it
 * raised, if any.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.communication.api.SmartCardException;

public class SyncCardResult extends ReadCardTaskResult
{
    public boolean SyncAttempted;
    public boolean SyncSuccess;
    public SmartCardException SyncException;
}
