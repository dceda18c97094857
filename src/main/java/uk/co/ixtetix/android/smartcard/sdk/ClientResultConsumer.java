/*
 * Implements s3.c_2 for NfcCardReadTask by casting each accepted value to the type its mode
 * expects and handing it to one task callback.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;

public final
class ClientResultConsumer implements s3.c_2 {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final NfcCardReadTask owner;

    public ClientResultConsumer(NfcCardReadTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        // Modes 0 to 4 go to forwardSyncSuccess with an Integer, forwardReadError,
        // forwardCardData, forwardSyncError and onCardDataReceived. Any other mode falls out to
        // forwardUpdateError with a Throwable. A value of another type than the mode expects
        // throws ClassCastException.
        switch (this.mode) {
            case 0: {
                NfcCardReadTask.forwardSyncSuccess(this.owner, (Integer) o);
                return;
            }
            case 1: {
                NfcCardReadTask.forwardReadError(this.owner, (Throwable) o);
                return;
            }
            case 2: {
                NfcCardReadTask.forwardCardData(this.owner, (CardData) o);
                return;
            }
            case 3: {
                NfcCardReadTask.forwardSyncError(this.owner, (Throwable) o);
                return;
            }
            case 4: {
                NfcCardReadTask.onCardDataReceived(this.owner, (CardData) o);
                return;
            }
        }
        NfcCardReadTask.forwardUpdateError(this.owner, (Throwable) o);
    }
}
