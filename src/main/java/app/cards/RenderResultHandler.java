/*
 * Receives the outcome of one card render and stores it on the matching parsed search result,
 * which ParseAndRenderTask polls to know when rendering is done.
 */
package app.cards;

import quaveria.model.coursesight.ParsedSearchResult;

import app.card.CardImageSaver;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;

class RenderResultHandler implements ISmartcardClientEventHandler {

    final ParseAndRenderTask parent;
    final ParsedSearchResult result;

    RenderResultHandler(ParseAndRenderTask parseAndRenderTask, ParsedSearchResult parsedSearchResult) {
        this.parent = parseAndRenderTask;
        this.result = parsedSearchResult;
    }

    @Override
    public void onProgressUpdate(String eventType) {
    }

    @Override
    public void onPostExecute(SmartcardClientResult smartcardClientResult) {
        if (smartcardClientResult.isSuccess()) {
            RenderCardTaskResult renderCardTaskResult = (RenderCardTaskResult) smartcardClientResult.getResult();
            this.result.setRenderResult(renderCardTaskResult);
            return;
        }

        // On failure a placeholder result, built with the parent task's context, is stored
        // instead, so a failed render still fills the slot the waiting loop checks.
        this.result.setRenderResult(CardImageSaver.createPlaceholderResult(this.parent.context));
    }
}
