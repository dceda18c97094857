/*
 * Callbacks that receive a sync status check's progress updates and final result.
 */
package rpl.android.smartcard.interfaces;

public interface ICheckSyncStatusEvents
{
    public void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> result);
    public void onProgressUpdate(ITaskProgress... values);
}
