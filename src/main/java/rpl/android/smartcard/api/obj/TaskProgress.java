/*
 * An ITaskProgress that holds one status string, set by the constructor and replaceable through
 * SetStatus. Null is stored as given.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.interfaces.ITaskProgress;

public class TaskProgress implements ITaskProgress
{
    private String status;

    public TaskProgress(String status)
    {
        this.status = status;
    }

    @Override
    public String GetStatus()
    {
        return status;
    }

    @Override
    public void SetStatus(String status)
    {
        this.status = status;
    }
}
