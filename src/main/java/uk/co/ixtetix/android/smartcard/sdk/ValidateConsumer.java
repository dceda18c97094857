/*
 * Adapts CardReadTask to s3.c_2. Mode 0 passes a ValidateCardTaskResult to completeTo, and every
 * other mode passes the value as a Throwable to failTo.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;

public final
class ValidateConsumer implements s3.c_2 {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final CardReadTask owner;

    public ValidateConsumer(CardReadTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        switch (this.mode) {
            default: {
                CardReadTask.failTo(this.owner, (Throwable) o);
                return;
            }
            case 0:
        }
        CardReadTask.completeTo(this.owner, (ValidateCardTaskResult) o);
    }
}
