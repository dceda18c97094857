/*
 * A finished task's result, together with any exception it raised.
 */
package rpl.android.smartcard.interfaces;

public interface IAsyncTaskResult<T>
{
    public T getResult();
    public Exception getError();
}
