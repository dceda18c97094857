/*
 * Adapts SchemeUpdateTask to s3.c_2. Mode 0 passes a Boolean to completeTo, and any other mode
 * passes a Throwable to failTo.
 */
package uk.co.ixtetix.android.smartcard.sdk;

public final
class LoginConsumer implements s3.c_2 {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final SchemeUpdateTask owner;

    public LoginConsumer(SchemeUpdateTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        switch (this.mode) {
            default: {
                SchemeUpdateTask.failTo(this.owner, (Throwable) o);
                return;
            }
            case 0:
        }
        SchemeUpdateTask.completeTo(this.owner, (Boolean) o);
    }
}
