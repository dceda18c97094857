package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardRenderException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.render.CardBuilder;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations.CardDataTransform;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;

/**
 * CardRenderTask
 *
 * Draws the front and back of a card to bitmaps using the render items of the card's scheme.
 */
class CardRenderTask extends ClientTask<RenderCardTaskResult> {

    /**
     * The context used when drawing the card.
     */
    Context context;

    /**
     * Source of the scheme config and the card render images read by each render.
     */
    private final IRealmManager realmManager;

    /**
     * Create a new instance.
     *
     * @param context          The context used when drawing the card.
     * @param client           The event handler (client).
     * @param clientOptionsMap Client options
     * @param realmManager     Access to the cached scheme data and render images.
     */
    CardRenderTask(Context context, ISmartcardClientEventHandler client, HashMap<String, String> clientOptionsMap, IRealmManager realmManager) {
        super(client, clientOptionsMap);
        this.context = context;
        this.realmManager = realmManager;
    }

    /**
     * Creates a render result.
     *
     * @return a render card task result.
     * @throws CardRenderException when the render items cannot be loaded or the card cannot be drawn.
     */
    @SuppressLint("DefaultLocale")
    private RenderResult buildRenderResult(RenderCardTaskParams task) throws CardRenderException {

        // Get the card image components.
        List<CardRenderImage> cardRenderImages = realmManager.getCardRenderImages();

        // Load scheme and config data.
        SchemeConfigDTO schemeConfig = realmManager.getSchemeConfig(task.schemeID);
        // An unloaded scheme is returned as an error result rather than thrown, so deliverResult
        // reports it with no inner cause.
        if (schemeConfig == null) {
            return new RenderResult("Scheme not loaded.");
        }

        // Nothing can be drawn without render items.
        if (TextUtils.isEmpty(schemeConfig.renderItemsJSON)) {
            // TextUtils.isEmpty covers both null and empty JSON, so neither reaches the parser.
            return new RenderResult("Scheme configuration does not have any render items.");
        }

        List<CardRenderItem> cardRenderItems;
        try {
            // Load the render items from the scheme config data.
            cardRenderItems = Helpers.getRenderItems(schemeConfig.renderItemsJSON);
        } catch (Exception ex) {
            // Any parse failure is wrapped so the caller sees a single CardRenderException type,
            // with the original exception as its cause.
            throw new CardRenderException("Failed to serialize the JSON scheme render items from the db", ex);
        }

        // Deserialise failed to get any render items from the scheme config.
        if (cardRenderItems == null || cardRenderItems.size() == 0) {
            // Unlike the checks above, an empty or null list is thrown rather than returned as an
            // error result.
            throw new CardRenderException("Serialize of JSON scheme render items yielded zero render items.");
        }

        // Draw the front of the card
        Bitmap cardFront = drawCard(task, cardRenderImages, cardRenderItems, true);
        // Draw the back of the card
        Bitmap cardBack = drawCard(task, cardRenderImages, cardRenderItems, false);

        // Reached only when both sides drew; a failure on either side throws before any result is
        // built.
        return new RenderResult(new RenderCardTaskResult(cardFront, cardBack));
    }

    /**
     * Declares the wider Exception so callRender can rethrow whatever the render throws.
     */
    private RenderResult buildRenderResultUnchecked(RenderCardTaskParams task) throws Exception {
        return buildRenderResult(task);
    }

    /**
     * Start the card render task
     *
     * @param params The render params for the card, which holds the card contents data used in the render.
     */
    @SuppressLint("CheckResult")
    public void startRender(final RenderCardTaskParams params) {

        // Params encompasses the data to be used for the card's contents
        if (params == null || params.schemeID == null || params.renderCardDataMap == null) {
            // Rejected before any work is scheduled; renderCardDataMap is needed because drawCard
            // passes it to the transform for both sides.
            postErrorMessage(new RenderCardTaskResult(), "One or more parameter(s) are null.", enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "One or more parameter(s) are null.");
            return;
        }

        // TaskCallable type 1 runs callRender with these params.
        Single renderFlow = Single.fromCallable(new TaskCallable(this, params)).subscribeOn(Schedulers.io());
        // deliverResult receives the RenderResult, and failRender receives a Throwable.
        renderFlow.subscribe(new ConsumerSingleObserver<>(this::deliverResult, this::failRender));
    }

    /**
     * Handles the actual drawing of the card given some relevant parameters & the render items to
     * be used with them.
     *
     * @param cardRenderImages The list of card images to be used in the render process
     * @param cardRenderItems  The render items which define where the card's fields are presented.
     * @param front            true if drawing the front of the card, false if drawing the back.
     * @return a Bitmap image.
     * @throws CardRenderException when the render data or the bitmap cannot be generated.
     */
    @SuppressLint("DefaultLocale")
    private Bitmap drawCard(RenderCardTaskParams task, List<CardRenderImage> cardRenderImages, List<CardRenderItem> cardRenderItems, boolean front)
            throws CardRenderException {

        CardRenderData cardRenderData;

        // Build the render data for this side of the card
        try {
            cardRenderData = CardDataTransform.GenerateRenderData(task.renderCardDataMap, cardRenderItems, cardRenderImages, front);
        } catch (Exception ex) {
            // The message records how many items and images were passed, to help tell which input
            // the transform rejected.
            throw new CardRenderException(String.format("Card render transform failed to generate a render (RenderItems = %d, RenderImages = %d).", cardRenderItems.size(), cardRenderImages.size()), ex);
        }

        Bitmap bitmap = null;
        try {
            // Draw the card
            bitmap = CardBuilder.DrawCard(context, cardRenderData);
        } catch (Exception ex) {
            throw new CardRenderException(String.format("Card render draw failed to generate a bitmap image (RenderItems = %d, RenderImages = %d).", cardRenderItems.size(), cardRenderImages.size()), ex);
        }

        // Apply rounding when requested.
        if (task.isApplyRounding()) {
            // Corner radius and background colour are shared by both sides; only the border
            // differs, picked by front.
            return CardBuilder.applyRounding(bitmap, task.roundingParams.cornerRadius, task.roundingParams.backgroundColor, front ? task.roundingParams.roundingBorderFront : task.roundingParams.roundingBorderBack);
        }

        return bitmap;
    }

    /**
     * A null errorMessage marks success, so every error result must carry a non-null message.
     */
    private void deliverResult(RenderResult renderResult) {
        if (renderResult.isSuccess()) {
            succeed(renderResult.result);
        } else {
            // No cause is passed, because these failures come from checks, not exceptions.
            failWith(renderResult.errorMessage, null);
        }
    }

    private void failRender(Throwable throwable) {
        // Any exception thrown while rendering, including CardRenderException, is reported as an
        // internal error with it as the cause.
        failWith("Render card failed with an exception. See inner exception", throwable);
    }

    private void failWith(String errorMessage, Throwable cause) {
        // Posts an empty RenderCardTaskResult so the client still receives a result object
        // alongside the error.
        postInternalError(new RenderCardTaskResult(), errorMessage, cause);
    }

    private void succeed(RenderCardTaskResult result) {
        postResult(result);
    }

    /**
     * Lets a Callable run the render; checked exceptions pass out as they are instead of being
     * wrapped in RuntimeException.
     */
    public static RenderResult callRender(CardRenderTask task, RenderCardTaskParams params) {
        try {
            return task.buildRenderResultUnchecked(params);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged for callers that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Holds either an error message or a result; each constructor sets only one of the two fields.
     */
    class RenderResult {
        String errorMessage;
        RenderCardTaskResult result;

        boolean isSuccess() {
            // A result built with a null message also counts as success.
            return this.errorMessage == null;
        }

        RenderResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        RenderResult(RenderCardTaskResult result) {
            this.result = result;
        }
    }
}
