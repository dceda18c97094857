/*
 * Receives the result of the SDK card render task for the dashboard, reports progress through
 * updateProgress, and passes a usable rendering to DashboardActivity.onCardRendered. The card
 * info, read method and reference captured at construction go with it. A failed render is reported
 * and then replaced by a placeholder, so the flow can still go on; only a result with no front
 * image stops it.
 */
package quaveria.reader;

import quaveria.enums.enumCardReadMethod;

import app.card.CardImageSaver;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

class DashboardCardRenderCallback implements ISmartcardClientEventHandler<RenderCardTaskResult> {
    final DashboardActivity activity;
    final CSCSCardInfo cardInfo;
    final String cardReference;
    final enumCardReadMethod readMethod;

    DashboardCardRenderCallback(DashboardActivity dashboardActivity, CSCSCardInfo cSCSCardInfo, enumCardReadMethod enumcardreadmethod, String str) {
        this.activity = dashboardActivity;
        this.cardInfo = cSCSCardInfo;
        this.readMethod = enumcardreadmethod;
        this.cardReference = str;
    }

    @Override
    public void onPostExecute(SmartcardClientResult<RenderCardTaskResult> smartcardClientResult) {
        RenderCardTaskResult renderCardTaskResult;
        if (!smartcardClientResult.isSuccess()) {
            // On failure the SDK error text is shown at progress 95 and CardImageSaver supplies a
            // placeholder, so the null-front check below decides whether the flow continues.
            this.activity.updateProgress(true, Helpers.getSmartcardClientResultErrMsg(smartcardClientResult, this.activity.getResources().getString(R.string.unable_to_render_card)), 95);
            renderCardTaskResult = CardImageSaver.createPlaceholderResult(this.activity.getBaseContext());
        } else {
            renderCardTaskResult = (RenderCardTaskResult) smartcardClientResult.getResult();
        }
        // Ends at progress 94 without calling onCardRendered when there is no front bitmap,
        // whether the result came from the SDK or from the placeholder.
        if (renderCardTaskResult.cardFront == null) {
            this.activity.updateProgress(true, this.activity.getResources().getString(R.string.render_bitmap_null), 94);
            return;
        }
        // 96 marks a usable render and sits above the 92 used for the SDK's own progress messages.
        this.activity.updateProgress(true, this.activity.getResources().getString(R.string.card_render_request_success), 96);
        DashboardActivity.onCardRendered(this.activity, renderCardTaskResult, this.cardInfo, this.readMethod, this.cardReference);
    }

    @Override
    public void onProgressUpdate(String str) {
        // SDK progress text is always shown at a fixed 92, below the completion values set in
        // onPostExecute.
        this.activity.updateProgress(true, str, 92);
    }
}
