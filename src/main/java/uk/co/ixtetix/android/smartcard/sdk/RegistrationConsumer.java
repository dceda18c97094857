/*
 * Adapts CardRenderTask to s3.c_2. Mode 0 delivers a RenderResult through deliverResultTo, and
 * every other mode reports a Throwable through failTo.
 */
package uk.co.ixtetix.android.smartcard.sdk;

public final
class RegistrationConsumer implements s3.c_2 {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final CardRenderTask owner;

    public RegistrationConsumer(CardRenderTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        switch (this.mode) {
            default: {
                CardRenderTask.failTo(this.owner, (Throwable) o);
                return;
            }
            case 0:
        }
        CardRenderTask.deliverResultTo(this.owner, (CardRenderTask.RenderResult) o);
    }
}
