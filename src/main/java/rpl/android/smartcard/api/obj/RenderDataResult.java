package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.communication.api.SmartCardException;

public class RenderDataResult
{
    /*
     * A RenderDataResult is a wrapper class to add status metadata property to the result
     * of a render pack request
     */
    public RenderPack RenderPack;
    public boolean SyncPerformed;
    public boolean SyncSuccess;
    public SmartCardException SyncException;
    
    public RenderDataResult(RenderPack renderPack, boolean syncPerformed, boolean syncSuccess,
                            SmartCardException syncException)
    {
        this.RenderPack = renderPack;
        this.SyncPerformed = syncPerformed;
        this.SyncSuccess = syncSuccess;
        this.SyncException = syncException;
    }
}
