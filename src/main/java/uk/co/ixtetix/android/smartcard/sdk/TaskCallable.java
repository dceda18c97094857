/*
 * Holds a task and its argument so the pair can run inside Single.fromCallable; call switches on
 * the type code fixed by the constructor, casts both values back and passes them to the task's
 * static bridge.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import java.util.concurrent.Callable;

import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;

// Runs a task call with its argument, chosen by the constructor used.
public final class TaskCallable implements Callable
{

    public final int type;
    public final Object target;
    public final Object argument;

    public TaskCallable(SdkInitTask sdkinittask, SDKConfigDTO sdkconfigdto)
    {
        type = 0;
        target = sdkinittask;
        argument = sdkconfigdto;
    }

    public TaskCallable(CardRenderTask cardrendertask, RenderCardTaskParams rendercardtaskparams)
    {
        type = 1;
        target = cardrendertask;
        argument = rendercardtaskparams;
    }

    @Override
    public final Object call()
    {
        switch(type) {
        case 0:
            return SdkInitTask.invokePerformInit((SdkInitTask)target, (SDKConfigDTO)argument);
        // Any code other than 0, in practice 1, runs CardRenderTask.callRender with the render
        // params.
        default:
            return CardRenderTask.callRender((CardRenderTask)target, (RenderCardTaskParams)argument);
        }
    }
}
