/*
 * Holds either a result of type T or a SmartCardException, depending on which constructor built
 * it; the other field stays null.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.communication.api.SmartCardException;

public class AsyncTaskResult<T>
{
    private T result;
    private SmartCardException error;
    
    public AsyncTaskResult(T result)
    {
        this.result = result;
    }
    
    /**
     * An object built this way returns null from getResult, so check getError first.
     */
    public AsyncTaskResult(SmartCardException error)
    {
        this.error = error;
    }
    
    public SmartCardException getError()
    {
        return this.error;
    }
    
    public T getResult()
    {
        return this.result;
    }
}
