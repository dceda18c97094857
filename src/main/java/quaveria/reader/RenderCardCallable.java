/*
 * Callable that saves one rendered card read. The constructor captures the activity, card data,
 * parsed card info, render result, read method and scale factors. call() then fetches the
 * activity's SwipeDatabase and CardSession through TapNGoActivity's static getters and turns
 * cardInfo's custom fields into JSON. It passes all of this, with the current time, to
 * TapNGoActivity.saveCardData and returns that result unchanged.
 */
package quaveria.reader;

import quaveria.enums.enumCardReadMethod;

import java.util.concurrent.Callable;

import swipe.CardSession;
import swipe.SwipeDatabase;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;
import app.card.CardDataHelper;

final class RenderCardCallable<V> implements Callable {
	final TapNGoActivity activity;
	final CardData cardData;
	final CSCSCardInfo cardInfo;
	final RenderCardTaskResult renderResult;
	final enumCardReadMethod readMethod;
	final float widthScale;
	final float heightScale;

    @Override
    public Object call()
    {
        TapNGoActivity activity = this.activity;
        CardData cardData = this.cardData;
        SwipeDatabase swipeDatabase = TapNGoActivity.getReadCallbacks(activity);
        CardSession cardSession = TapNGoActivity.getSyncCallbacks(this.activity);
        CSCSCardInfo cardInfo = this.cardInfo;
        RenderCardTaskResult renderResult = this.renderResult;
        enumCardReadMethod readMethod = this.readMethod;
        float widthScale = this.widthScale;
        float heightScale = this.heightScale;
        // Photo and signature are both excluded, error correction is 0, and null is passed after
        // them, so every save through this class uses the same fixed options.
        boolean includePhoto = false;
        boolean includeSignature = false;
        
        int barcodeErrorCorrection = 0;
        // The time is taken when call() runs, not when the object is built, so a queued callable
        // records when the save actually happened.
        long nowMilliSeconds = System.currentTimeMillis();
        String customFieldsJson = CardDataHelper.customFieldsToJson(this.cardInfo);
        // The card's front and back come from the render result's cardFront and cardBack.
        return TapNGoActivity.saveCardData(activity, cardData, swipeDatabase, cardSession, cardInfo, renderResult.cardFront,
                                           renderResult.cardBack, readMethod, nowMilliSeconds, widthScale, heightScale,
                                           includePhoto, includeSignature, null,
                                           barcodeErrorCorrection, customFieldsJson);
    }

	/**
	 * Values are only stored here; nothing is read or saved until call() runs.
	 */
	RenderCardCallable(TapNGoActivity activity, CardData cardData, CSCSCardInfo cardInfo, RenderCardTaskResult renderResult, enumCardReadMethod readMethod, float widthScale, float heightScale) {
		this.activity = activity;
		this.cardData = cardData;
		this.cardInfo = cardInfo;
		this.renderResult = renderResult;
		this.readMethod = readMethod;		
		this.widthScale = widthScale;
		this.heightScale = heightScale;
	}
}
