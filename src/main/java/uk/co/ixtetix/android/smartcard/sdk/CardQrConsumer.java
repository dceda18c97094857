/*
 * Adapts a QRCodeReadTask to an RxJava Consumer. Mode 0 casts each value to a
 * ReadCardByQRCodeTaskResult and passes it to deliverResult. Any other mode casts the value to a
 * Throwable and passes it to deliverError.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.functions.Consumer;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;

public final
class CardQrConsumer implements Consumer {
    // Selects which task method the value is forwarded to
    public final int mode;
    public final QRCodeReadTask owner;

    public CardQrConsumer(QRCodeReadTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        switch (this.mode) {
            default: {
                QRCodeReadTask.deliverError(this.owner, (Throwable) o);
                return;
            }
            // Case 0 leaves the switch and reaches the result call below; a value of the wrong
            // type for the mode throws ClassCastException.
            case 0:
        }
        QRCodeReadTask.deliverResult(this.owner, (ReadCardByQRCodeTaskResult) o);
    }
}
