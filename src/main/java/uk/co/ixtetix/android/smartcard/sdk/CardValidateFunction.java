/*
 * Wraps a CardReadTask as an o4.a_2 function on String values. It returns logStepTo's result for
 * mode 0 and logStepAgainTo's result for any other mode, so one class serves both callbacks.
 */
package uk.co.ixtetix.android.smartcard.sdk;

public final
class CardValidateFunction implements o4.a_2 {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final CardReadTask owner;

    public CardValidateFunction(CardReadTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.mode) {
            default: {
                return CardReadTask.logStepAgainTo(this.owner, (String) o);
            }
            case 0: {
                return CardReadTask.logStepTo(this.owner, (String) o);
            }
        }
    }
}
