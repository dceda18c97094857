/*
 * A mutable status string reported while a task runs.
 */
package rpl.android.smartcard.interfaces;

public interface ITaskProgress
{
    public String GetStatus();
    public void SetStatus(String status);
}
