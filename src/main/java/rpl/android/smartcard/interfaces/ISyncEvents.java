/*
 * Callbacks that receive a sync's progress updates and final result.
 */
package rpl.android.smartcard.interfaces;

public interface ISyncEvents
{
    public void onPostExecute(IAsyncTaskResult<ISyncResponse> result);
    public void onProgressUpdate(ITaskProgress... values);
}
