/*
 * Routes String values to one of four NfcCardReadTask step methods by mode and returns that
 * method's result: 0 goes to forwardCardStep, 1 to forwardOfflineStep, 2 to forwardSyncStep, and
 * anything else to forwardReadStep. Because mode is final, each instance stays on one route.
 */
package uk.co.ixtetix.android.smartcard.sdk;

public final
class ClientMapFunction implements o4.a_2 {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final NfcCardReadTask owner;

    public ClientMapFunction(NfcCardReadTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.mode) {
            default: {
                return NfcCardReadTask.forwardReadStep(this.owner, (String) o);
            }
            case 0: {
                return NfcCardReadTask.forwardCardStep(this.owner, (String) o);
            }
            case 1: {
                return NfcCardReadTask.forwardOfflineStep(this.owner, (String) o);
            }
            case 2: {
                return NfcCardReadTask.forwardSyncStep(this.owner, (String) o);
            }
        }
    }
}
