/*
 * Type 0 returns the result of StatusTask.loadStatus; every other value, not just 1, falls through
 * to refreshStatus.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import java.util.concurrent.Callable;

// Runs one of the StatusTask calls, chosen by type.
public final class DispatchCallable implements Callable
{

    public final int type;
    public final StatusTask task;

    public DispatchCallable(StatusTask task, int i)
    {
        type = i;
        this.task = task;
    }

    @Override
    public final Object call()
    {
        switch(type) {
        case 0:
            return StatusTask.loadStatus(task);
        default:
            return StatusTask.refreshStatus(task);
        }
    }
}
