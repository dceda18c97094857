/*
 * RxJava consumer for a file download on the card display screen. Kind 0 casts the item to
 * FileDownloadResponse and passes it on as a result; any other kind casts it to Throwable and
 * passes it on as an error. Each instance must therefore be subscribed to the matching stream
 * slot.
 */
package quaveria.reader;

import quaveria.http.FileDownloadResponse;

import io.reactivex.functions.Consumer;

public final class DisplayCardCallback implements Consumer<Object> {
    public final DisplayCardMainTabActivity activity;
    public final int kind;

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                DisplayCardMainTabActivity.onFileDownloadResponse(this.activity, (FileDownloadResponse) obj);
                return;
            default:
                DisplayCardMainTabActivity.onFileDownloadError(this.activity, (Throwable) obj);
                return;
        }
    }

    public DisplayCardCallback(DisplayCardMainTabActivity displayCardMainTabActivity, int i) {
        this.kind = i;
        this.activity = displayCardMainTabActivity;
    }
}
