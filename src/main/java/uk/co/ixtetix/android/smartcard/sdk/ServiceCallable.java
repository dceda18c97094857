/*
 * Wraps one target in a Callable so that it can run inside Single.fromCallable. Each constructor
 * stores its argument as the target and fixes a type code from 0 to 5. call switches on that code,
 * casts the target back and invokes the matching static task bridge or service method, returning
 * whatever it returns.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import java.util.concurrent.Callable;

import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;

// Runs a task or service call, chosen by the constructor used.
public final class ServiceCallable implements Callable
{

    public final int type;
    public final Object target;

    public ServiceCallable(HelloResponse helloresponse)
    {
        type = 0;
        target = helloresponse;
    }

    public ServiceCallable(SdkInitTask sdkinittask)
    {
        type = 1;
        target = sdkinittask;
    }

    public ServiceCallable(QRCodeReadTask qrcodereadtask)
    {
        type = 2;
        target = qrcodereadtask;
    }

    public ServiceCallable(CardReadTask cardreadtask)
    {
        type = 3;
        target = cardreadtask;
    }

    public ServiceCallable(IVircardaService ivircardservice)
    {
        type = 4;
        target = ivircardservice;
    }

    public ServiceCallable(IManagementService imanagementservice)
    {
        type = 5;
        target = imanagementservice;
    }

    @Override
    public final Object call()
    {
        // The code is set by the constructor alongside the target, so each cast matches the stored
        // object; type 3, for example, runs CardReadTask.callRead.
        switch(type) {
        case 0:
            return SdkInitTask.invokeHelloError((HelloResponse)target);
        case 1:
            return SdkInitTask.invokeSyncSchemes((SdkInitTask)target);
        case 2:
            return QRCodeReadTask.readCardSafely((QRCodeReadTask)target);
        case 3:
            return CardReadTask.callRead((CardReadTask)target);
        case 4:
            return ((IVircardaService)target).getQRReaderConfig();
        // Type 5, which only the IManagementService constructor sets.
        default:
            return ((IManagementService)target).hello();
        }
    }
}
