package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * Receives a task's progress messages and its result, both on the main thread.
 */
public interface ISmartcardClientEventHandler<T> {

    void onProgressUpdate(String progressMessage);

    void onPostExecute(SmartcardClientResult<T> result);
}
