/*
 * Callbacks that receive a heartbeat's progress updates and final result.
 */
package rpl.android.smartcard.interfaces;

public interface IDoHeartbeatEvents
{
    public void onPostExecute(IAsyncTaskResult<IDoHeartbeatResponse> result);
    public void onProgressUpdate(ITaskProgress... values);
}
