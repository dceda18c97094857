/*
 * Callbacks that receive a render data fetch's progress updates and result.
 */
package rpl.android.smartcard.interfaces;

public interface IGetRenderDataEvents
{
    public void onPostExecute(IAsyncTaskResult<IGetRenderDataResponse> result);
    public void onProgressUpdate(ITaskProgress... values);
}
