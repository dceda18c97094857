/*
 * Adapts SdkInitTask to an RxJava Function. Mode 0 treats the incoming value as a HelloResponse
 * and returns invokeProcessHello's result. Any other mode treats it as a RegisterClientResponse
 * and returns invokeProcessRegister's result.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.functions.Function;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.RegisterClientResponse;

public final
class ClientCallFunction implements Function {
    // Selects which task method the response is forwarded to
    public final int mode;
    public final SdkInitTask client;

    public ClientCallFunction(SdkInitTask client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final Object apply(Object o) {
        switch (this.mode) {
            default: {
                return SdkInitTask.invokeProcessRegister(this.client, (RegisterClientResponse) o);
            }
            // A value of the other response type fails the cast here, so the mode must match the
            // stream the function is attached to.
            case 0: {
                return SdkInitTask.invokeProcessHello(this.client, (HelloResponse) o);
            }
        }
    }
}
