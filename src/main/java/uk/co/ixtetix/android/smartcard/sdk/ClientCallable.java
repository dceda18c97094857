/*
 * Wraps NfcCardReadTask calls as a Callable chosen by mode: 0 returns forwardSyncCall, 1 returns
 * forwardFetch, and any other value returns forwardOfflineRead.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import java.util.concurrent.Callable;

public final
class ClientCallable
        implements Callable {
    // Selects which task method is called
    public final int mode;
    public final NfcCardReadTask owner;

    public ClientCallable(NfcCardReadTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            default: {
                return NfcCardReadTask.forwardOfflineRead(this.owner);
            }
            case 0: {
                return NfcCardReadTask.forwardSyncCall(this.owner);
            }
            // Case 1 has no body and leaves the switch, so it reaches the forwardFetch call below.
            case 1:
        }
        return NfcCardReadTask.forwardFetch(this.owner);
    }
}
