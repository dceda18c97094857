package uk.co.ixtetix.android.smartcard.sdk;

import java.util.concurrent.Callable;

import uk.co.ixtetix.android.smartcard.sdk.implementation.SchemeManager;

// Types 0 and 1 sync the base render images, any other type syncs the scheme configurations.
public final class SyncCallable implements Callable
{

    public final int type;
    public final SchemeManager schemeManager;

    /**
     * SchemeUpdateTask passes 1 for images and 2 for schemes.
     */
    public SyncCallable(SchemeManager schemeManager, int i)
    {
        type = i;
        this.schemeManager = schemeManager;
    }
    @Override
    public final Object call() {
        // Types 0 and 1 both fall through to the image sync; only other values sync schemes.
        if(type != 0){
            if(type != 1) {
                return schemeManager.syncSchemeConfigurations();
            }
        }
        return schemeManager.syncBaseRenderImages();
    }
}
