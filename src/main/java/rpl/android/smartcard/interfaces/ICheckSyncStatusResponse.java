/*
 * Whether the card needs a sync, with an error message if there is one.
 */
package rpl.android.smartcard.interfaces;

public interface ICheckSyncStatusResponse
{
    public boolean GetSyncRequired();
    public String GetErrorMessage();
}
