/*
 * Acts as an RxJava Consumer for a StatusTask: with type 0 the value is cast to SDKStatus and
 * passed to deliverStatus, and any other type casts it to Throwable for deliverError, so the type
 * must match what the stream emits.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.functions.Consumer;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKStatus;

// Passes a status or an error to the StatusTask, chosen by type.
public final class DispatchConsumer implements Consumer
{

    public final int type;
    public final StatusTask task;

    public DispatchConsumer(StatusTask task, int i)
    {
        type = i;
        this.task = task;
    }

    @Override
    public final void accept(Object obj)
    {
        switch(type) {
            case 0:
                StatusTask.deliverStatus(task, (SDKStatus)obj);
                return;
            default:
                StatusTask.deliverError(task, (Throwable)obj);
                return;
        }
    }
}
