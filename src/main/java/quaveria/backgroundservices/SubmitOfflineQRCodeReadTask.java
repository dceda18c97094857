/*
 * Runs one job per swipe. The job loads the swipe, applies the age and throttle checks, records a
 * new attempt and sends the QR string to the Smartcard SDK. The SDK callback records rejections
 * or, on SUCCESS, extracts card info, builds render data and hands off to RenderCardCallback,
 * which calls back into saveAndRecordCard and broadcastResult. The fields callerId, swipeDb,
 * cardStore and cachedSwipe are set in onHandleWork and read by those callbacks. Each database use
 * opens the database, makes one call and closes it in a finally block.
 */
package quaveria.backgroundservices;

import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.JobIntentService;

import quaveria.enums.enumCardReadMethod;
import quaveria.enums.enumOfflineProcessingResult;
import quaveria.implementation.LoaderGSR;
import quaveria.reader.AppSettings;
import quaveria.reader.R;

import app.errors.ErrorReporter;
import app.card.CardDataHelper;
import app.card.CardImageSaver;
import swipe.CachedSwipe;
import swipe.CardSession;
import swipe.SwipeDatabase;

import java.util.HashMap;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.CardReadInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.IMetadata;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

/**
 * Handles a single swipe per job, found by ID. It always answers the caller with a broadcast
 * tagged with the caller's ID; the SDK error paths also report, and answer ERROR.
 */
public class SubmitOfflineQRCodeReadTask extends JobIntentService {

    /*
    Submits a cached offline QR code swipe to the server and records the result
    */

    private SwipeDatabase swipeDb;
    /**
     * Copied from the job intent so that broadcastResult can echo it. The scheduler ignores any
     * broadcast whose ID differs from its own.
     */
    private int callerId = 0;
    private CardSession cardStore;
    /**
     * Also read by broadcastResult for the cardholder name, which is why the name falls back to an
     * empty string while the swipe is null.
     */
    private CachedSwipe cachedSwipe;


    @Override
    protected void onHandleWork(Intent intent) {

        Timber.d("SubmitOfflineQRCodeReadTask onHandleWork request...");

        swipeDb = new SwipeDatabase(this);
        cardStore = new CardSession(this);


        callerId = intent.getIntExtra("EXTENDED_OFFLINE_QRCODE_CALLER_ID", 0);
        long swipeId = intent.getLongExtra("EXTENDED_OFFLINE_QRCODE_SWIPE_ID", 0);
        // Defaults to false, so callers that do not pass the extra are never throttled.
        boolean checkThrottle = intent.getBooleanExtra("EXTENDED_OFFLINE_QRCODE_SWIPE_THROTTLE_CHECK", false);

        swipeDb.open();
        cachedSwipe = null;
        try {
            // A lookup that throws leaves cachedSwipe null and is then treated the same as a
            // missing swipe.
            cachedSwipe = swipeDb.getCachedSwipe(swipeId);
        }
        catch (Exception ex) {
            // suppress the ex;
        }
        finally {
            swipeDb.close();
        }

        // Check that the cached swipe item exist in the db
        if (cachedSwipe == null) {
            Timber.d("Cached swipe id %s does not found.", swipeId);
            // No QR verdict is sent, so the scheduler receives -1 and does not count this swipe.
            broadcastResult(enumOfflineProcessingResult.NOT_FOUND, null);
            return;
        }

        Timber.d("Processing cached swipe id: %d", swipeId);

        try {
            readCardByQRCode( checkThrottle);
        }
        catch (Exception ex) {
            // Still answers the caller, so the scheduler's queue can advance after a failure in
            // the synchronous steps.
            broadcastResult(enumOfflineProcessingResult.ERROR, null);
        }

    }


    private void readCardByQRCode( final boolean checkThrottle) {

        // Reject swipes that are more than 30 days old
        if(System.currentTimeMillis() - cachedSwipe.cardReadInfo.cardReadSwipeDateTime.getTime() > 2592000000L) {
            markRejected(getString(R.string.offline_qr_expired));
            broadcastResult(enumOfflineProcessingResult.SUCCESS, enumQRCodeReadResult.SERVER_REJECTED);
            return;
        }

        // The threshold is 30 × 60 × 1000 = 1,800,000 ms. With 26 attempts and the last one 10
        // minutes ago the swipe is throttled; with 25 attempts it is sent.
        if(checkThrottle && cachedSwipe.syncAttempts > 25 && (System.currentTimeMillis() - cachedSwipe.lastSyncAttemptTimeStamp) < (30 * 60 * 1000)) {
            broadcastResult(enumOfflineProcessingResult.THROTTLED, null);
            return;
        }

        long swipeId = cachedSwipe.id;
        // The attempt is counted before the send, so sends that fail also count toward the
        // throttle. Any failure to store the count is swallowed.
        int updatedSyncAttempts = cachedSwipe.syncAttempts + 1;
        swipeDb.open();
        try {
            swipeDb.updateSyncAttempts(swipeId, updatedSyncAttempts);
        }
        catch (Exception ex) {
            // suppress the ex;
        }
        finally {
            swipeDb.close();
        }

        CardReadInfo cardReadInfo = new CardReadInfo(cachedSwipe.cardReadInfo.cardReadSwipeDateTime,
                cachedSwipe.cardReadInfo.readerName,
                cachedSwipe.cardReadInfo.locationName,
                cachedSwipe.cardReadInfo.longitude,
                cachedSwipe.cardReadInfo.latitude,null);

        Timber.d("Sending offline qr with swipe date time of %s",  cardReadInfo.cardReadSwipeDateTime);
        final ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(cachedSwipe.qrString, cardReadInfo);
        // The SDK answers through this handler. Every branch below ends in broadcastResult or in
        // the render hand-off.
        SmartcardClient.readCardByQRCode(getApplicationContext(), new ISmartcardClientEventHandler<ReadCardByQRCodeTaskResult>() {
            @Override
            public void onProgressUpdate(final String progressMessage) {
            }

            @Override
            public void onPostExecute(SmartcardClientResult<ReadCardByQRCodeTaskResult> output) {

                // These SDK failure paths report the error and answer the caller with ERROR, which
                // frees the queue it holds.
                if (output.getError() != null) {
                    reportError(SubmitOfflineQRCodeReadTask.this, "Smartcard SDK returned an exception when processing a QR code", output.getError().getSmartcardClientException());
                    broadcastResult(enumOfflineProcessingResult.ERROR, null);
                    return;
                }
                final ReadCardByQRCodeTaskResult qrResult = output.getResult();

                if (qrResult == null) {
                    reportError(SubmitOfflineQRCodeReadTask.this, "A QR code read attempt returned a null result. No further detail available.", null);
                    broadcastResult(enumOfflineProcessingResult.ERROR, null);
                    return;
                }


                // Process the card only if we got a success

                if(qrResult.qrCodeReadResult == enumQRCodeReadResult.QRCODE_EXPIRED
                        || qrResult.qrCodeReadResult == enumQRCodeReadResult.QRCODE_UNKNOWN) {
                    // UNKNOWN maps to the unknown-reason string and EXPIRED to the expired-reason
                    // string.
                    markRejected(getString(qrResult.qrCodeReadResult == enumQRCodeReadResult.QRCODE_UNKNOWN ? R.string.qrcode_rejected_unknown_reason : R.string.qrcode_rejected_expired_reason));
                } else if (qrResult.qrCodeReadResult == enumQRCodeReadResult.SERVER_REJECTED) {
                        // The server's own reason text is stored as the rejection message.
                        markRejected(qrResult.serverRejectionReasonMessage);
                }

                // Only SUCCESS goes on to rendering. The rejection results fall to the else branch
                // and are broadcast as SUCCESS with their own verdict.
                if(qrResult.qrCodeReadResult == enumQRCodeReadResult.SUCCESS) {
                    // Extract the card info from the returned card data
                    final CardData cardData = qrResult.cardData;

                    CSCSCardInfo cscsCardInfo;
                    try {
                        IMetadata metadata = new CSCSMetadata();
                        // Card data of another type fails the cast here and ends in the ERROR
                        // broadcast below.
                        cscsCardInfo = (CSCSCardInfo) metadata.getCardInfo(cardData);
                    } catch (Exception ex) {
                        // Unable to read the card info
                        broadcastResult(enumOfflineProcessingResult.ERROR, null);
                        return;
                    }

                    final enumCardReadMethod readMethod = enumCardReadMethod.QRCODE;

                    if(cscsCardInfo != null) {

                        // Now render the card
                        final HashMap<String, String> renderData;
                        IMetadata metadata = new CSCSMetadata();
                        try {
                            renderData = metadata.getRenderData(qrResult.cardData);
                            renderData.put("app_name", LoaderGSR.decodeString(0));
                        } catch (Exception ex) {
                            // Unable to build the render data
                            broadcastResult(enumOfflineProcessingResult.ERROR, null);
                            return;
                        }

                        // Render the card using the carousel display mode
                        final String displayMode = "carousel";
                        // renderData is assigned inside the try, and the catch returns, so it is
                        // always set by this point.
                        renderData.put("displaymode", displayMode);

                        // This defines the rounding applied to the card image
                        final CardRenderRoundingParams roundingParams = new CardRenderRoundingParams(12, Color.BLACK, null, new CardRenderRoundingBorder(Color.BLACK, 1));

                        final RenderCardTaskParams renderParams = new RenderCardTaskParams(qrResult.cardData.scheme.identifier, renderData, roundingParams);
                        // The QR result is passed along so that the callback's broadcast carries
                        // the read verdict once rendering ends.
                        SmartcardClient.renderCard(getApplicationContext(), new RenderCardCallback(SubmitOfflineQRCodeReadTask.this ,cscsCardInfo, readMethod, qrResult), renderParams);
                    }
                    else broadcastResult(enumOfflineProcessingResult.ERROR, null);
                }
                else {
                    // Any verdict other than SUCCESS, rejections included, is reported as
                    // processed together with its value.
                    broadcastResult(enumOfflineProcessingResult.SUCCESS, qrResult.qrCodeReadResult);
                }
            }
        }, params);
    }

    /**
     * Marks the current swipe as rejected with the given message. A database failure is reported
     * rather than thrown, so the caller's broadcast still runs.
     */
    private void markRejected( String statusMessage) {
        long swipeId = cachedSwipe.id;
        swipeDb.open();
        try {
            swipeDb.rejectCachedSwipe(swipeId, statusMessage);
        }
        catch (Exception ex) {
            ErrorReporter.report(new Throwable("Exception thrown when marking a cached QR swipe as rejected. See inner.", ex));
        }
        finally {
            swipeDb.close();
        }
    }

    /**
     * Wraps the message in a Throwable. When an inner exception is given, it is chained and a
     * pointer to it is appended to the text.
     */
    static void reportError(final SubmitOfflineQRCodeReadTask self, final String message, final Exception innerException) {
        final Throwable outerException;
        if (innerException != null) {
            outerException = new Throwable(message + " See inner exception for more detail.", innerException);
        }
        else {
            outerException = new Throwable(message);
        }
        ErrorReporter.report(outerException);

    }

    /**
     * Runs after a successful render. It saves the images if the setting is on, records the card
     * result, then deletes the cached swipe. A failed image save is reported but does not stop the
     * recording.
     */
    static void saveAndRecordCard( SubmitOfflineQRCodeReadTask self, SmartcardClientResult<RenderCardTaskResult> output, CSCSCardInfo cscsCardInfo, enumCardReadMethod readMethod) {
        // The rendered card fronts/backs
        final RenderCardTaskResult renderTaskResult = output.getResult();

        // Save the card now we know the render was successful
        if (AppSettings.getSaveImages(self)) {
            try {
                CardImageSaver.saveCardImages(self, renderTaskResult.cardFront, renderTaskResult.cardBack, cscsCardInfo.cscsRegNo);
            } catch (Exception ex) {
                ErrorReporter.report(new Throwable("Unable to save a card read image to the device's gallery. See inner exception for more info.", ex));
            }
        }

        long cardReadUnixDate;
        final double longitude;
        final double latitude;

        // Uses the stored read info rather than the copy built for the SDK request.
        CardReadInfo cardReadInfo = self.cachedSwipe.cardReadInfo;

        // Without read info, the date and both coordinates are recorded as 0.
        if(cardReadInfo!= null) {
            longitude = cardReadInfo.longitude;
            latitude = cardReadInfo.latitude;
            cardReadUnixDate = cardReadInfo.cardReadSwipeDateTime.getTime();
        }
        else {
            cardReadUnixDate = 0;
            longitude = 0;
            latitude = 0;
        }

        // The coordinates are narrowed from double to float for this call.
        CardDataHelper.addCardResult(self.swipeDb, self.cardStore, cscsCardInfo, renderTaskResult.cardFront, renderTaskResult.cardBack, readMethod, cardReadUnixDate, (float)latitude, (float)longitude, false, false, self.cachedSwipe.qrString, System.currentTimeMillis(), CardDataHelper.customFieldsToJson(cscsCardInfo));

        self.swipeDb.open();
        try {
            // The delete runs only after the result is recorded, so the swipe stays pending until
            // then.
            self.swipeDb.deleteCachedSwipe(self.cachedSwipe.id);
        }
        catch (Exception ex) {
            // suppress the ex;
        }
        finally {
            self.swipeDb.close();
        }

    }



    /**
     * Sends the result to the caller. A null result is sent as the ERROR ordinal and a null QR
     * verdict as -1. Both enums travel as ordinals, so sender and receiver must share the same
     * constant order.
     */
    final void broadcastResult(final enumOfflineProcessingResult result, final enumQRCodeReadResult qrResult) {
        Timber.d("Broadcasting [BROADCAST_ACTION_OFFLINE_QRCODE_TASK_COMPLETED]");
        Intent offlineQRResultIntent = new Intent("BROADCAST_ACTION_OFFLINE_QRCODE_TASK_COMPLETED");
        offlineQRResultIntent.putExtra("EXTENDED_OFFLINE_QRCODE_CALLER_ID", callerId);
        offlineQRResultIntent.putExtra("EXTENDED_OFFLINE_QRCODE_PROCESSING_RESULT", (result != null ? result : enumOfflineProcessingResult.ERROR).ordinal());
        offlineQRResultIntent.putExtra("EXTENDED_OFFLINE_QRCODE_RESULT", qrResult == null ? -1 : qrResult.ordinal());
        offlineQRResultIntent.putExtra("EXTENDED_OFFLINE_QRCODE_CARDHOLDER_FULL_NAME", cachedSwipe == null ? "" : cachedSwipe.fullName );
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(offlineQRResultIntent);
    }

}
