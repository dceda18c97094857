/*
 * Reads a card over NFC on an RxJava io thread and reports the outcome to the client through the
 * ClientTask posting methods. startFromIntent attaches an IsoDep to the intent's tag, starts the
 * clock and calls startRead, which runs readCard through ServiceCallable and callRead. readCard
 * connects, reads the AID and CPLC, finds the cached scheme for that AID and runs its "Validate"
 * script. Success goes to finishRead and any throwable goes to handleError, which closes the
 * handler and maps the error to a client error type. Every ending reports the time elapsed since
 * startTimeMillis, so that field must be set before any of them runs.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import kotlin.Unit;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.util.HashMap;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SmartcardHandler;

/**
 * Card Read Task
 * <p>
 * Validates a card by reading it via NFC and running the scheme script that matches the AID
 * read from the card. The read returns the card's CPLC, its AID and the data yielded by the script.
 */
@SuppressLint("DefaultLocale")
class CardReadTask extends ClientTask<ValidateCardTaskResult> {
    private final String logTag = "SCSDK_" + this.getClass().getSimpleName();
    private final IRealmManager realmManager;
    /**
     * Set only from the intent's tag, and left null when the intent is null or the tag offers no
     * IsoDep, which ends the task before any read.
     */
    private IsoDep isoDep;
    /**
     * Created in startFromIntent just before startRead; readCard sends every card command through
     * it, and closeHandler closes it on both the success and the error path.
     */
    private SmartcardHandler smartcardHandler;
    private String cardIdentifier;
    /**
     * Handed to the script handler that runs the scheme's scripts.
     */
    Context context;
    /**
     * Set once a tag is attached, or when attaching fails; every progress timing is measured from it.
     */
    private long startTimeMillis;

    /**
     * Create an instance of this class.
     *
     * @param sdkEventHandler The event handler (client).
     */
    public CardReadTask(Context context, ISmartcardClientEventHandler sdkEventHandler, String cardIdentifier, IRealmManager realmManager, HashMap<String, String> clientOptionsMap) {
        super(sdkEventHandler, clientOptionsMap);
        this.context = context;
        this.realmManager = realmManager;
        this.cardIdentifier = cardIdentifier;
    }

    /**
     * Posts a typed error with no cause and no result object; used only when no tag could be
     * attached.
     */
    private void failWithType(String errorMessage, enumSmartcardClientErrorType errorType) {
        this.onProgress(String.format("Validate read took: %d", System.currentTimeMillis() - startTimeMillis));
        postErrorType(errorType, errorMessage);
        Timber.tag("READ-NFC").d("Done.");
    }

    /**
     * Like failWithType, but passes the throwable as the cause together with an empty
     * ValidateCardTaskResult.
     */
    private void failWithCause(String errorMessage, enumSmartcardClientErrorType errorType, Throwable ex) {
        this.onProgress(String.format("Validate read took: %d", System.currentTimeMillis() - startTimeMillis));
        postTypedError(errorType, errorMessage, ex, new ValidateCardTaskResult());
        Timber.tag("READ-NFC").d("Done.");
    }

    /**
     * Posts the SDK exception itself, so the client sees the error type carried by that exception
     * rather than one chosen here.
     */
    private void finishWithError(SmartcardExceptionEx clientEx, ValidateCardTaskResult result) {
        this.onProgress(String.format("Validate read took: %d", System.currentTimeMillis() - startTimeMillis));
        postException(clientEx, result);
        Timber.tag("READ-NFC").d("Done.");
    }

    private void finishRead(ValidateCardTaskResult validateCardTaskResult) {
        this.onProgress(String.format("Validate read took: %d", System.currentTimeMillis() - startTimeMillis));
        postResult(validateCardTaskResult);
        Timber.tag("READ-NFC").d("Done.");
    }

    public void startFromIntent(Intent intent) {

        if (intent != null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            isoDep = IsoDep.get(tag);
        }

        if (isoDep == null) {
            // Set on this path too, because failWithType reports the current time minus this
            // field; left unset, the reported duration would be the whole epoch time.
            this.startTimeMillis = System.currentTimeMillis();
            failWithType("Unable to attach to the NFC intent", enumSmartcardClientErrorType.READ_CARD_ERROR);
            return;
        }

        this.startTimeMillis = System.currentTimeMillis();

        // Asynchronous rx task to read the data
        smartcardHandler = new SmartcardHandler(isoDep);
        // Returns at once, because the read runs on an io thread.
        startRead();
    }

    private void closeHandler() {
        if (smartcardHandler != null) {
            smartcardHandler.close();
            Timber.tag(this.logTag).d("smartcard handler has been closed");
        }
    }

    @SuppressLint("CheckResult")
    private void startRead() {
        // ServiceCallable type 3 calls callRead, which runs readCard; subscribeOn moves that work
        // to an io thread, and with no observeOn both finishRead and handleError also run on that
        // thread.
        Single readFlow = Single.fromCallable(new ServiceCallable(this)).subscribeOn(Schedulers.io());
        readFlow.subscribe(new ConsumerSingleObserver<>(this::finishRead, this::handleError));
    }

    private void handleError(Throwable throwable) {

        // Closes the handler first so the card link is released whatever the error; readCard
        // closes it itself only on the success path.
        closeHandler();

        this.postProgress("Error reading card.");
        this.onProgress(String.format("Error reading card: [%s]", Helpers.getExceptionDetails(throwable)));

        // Checked before SmartcardExceptionEx, so a handler exception is reported as
        // READ_CARD_ERROR with its cause and never reaches the retry branch.
        if (throwable instanceof SmartcardHandlerException) {
            failWithCause("An NFC operation failed. See inner exception.", enumSmartcardClientErrorType.READ_CARD_ERROR, throwable);
            return;
        }

        if (throwable instanceof SmartcardExceptionEx) {
            SmartcardExceptionEx clientEx = (SmartcardExceptionEx) throwable;
            // Only an unknown scheme is considered for a retry; because canRetry returns false,
            // every SmartcardExceptionEx goes to finishWithError with its own type.
            if (clientEx.getSmartcardClientErrorType() == enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME && canRetry()) {
                // Retry the read
                startRead();
            } else {
                finishWithError(clientEx, new ValidateCardTaskResult());
            }
            return;
        }

        // Any other throwable, such as a runtime exception from the script, is reported as
        // INTERNAL_ERROR with the throwable as its cause.
        failWithCause("An exception was thrown when reading the card via NFC. See inner exception.", enumSmartcardClientErrorType.INTERNAL_ERROR, throwable);
    }

    private boolean canRetry() {
        // Retries are currently disabled.
        return false;
    }

    private ValidateCardTaskResult readCard() throws SmartcardExceptionEx, SmartcardHandlerException {

        postProgress("Validating the card...");

        // First obtain the AID and CPLC data.
        this.onProgress(String.format("Connecting: %d", System.currentTimeMillis() - startTimeMillis));
        // Must come before the AID and CPLC reads, which send their commands over this connection.
        smartcardHandler.connect();

        this.onProgress(String.format("Get AID: %d", System.currentTimeMillis() - startTimeMillis));
        // logStep is passed in so that each step is posted to the client as progress.
        byte[] AID = NFCScriptHandler.getCardAID(smartcardHandler, realmManager, this::logStep);
        // A null or empty AID leaves nothing to identify the card by, so the read fails with
        // READ_CARD_UNKNOWN_CARD before any scheme lookup.
        if (AID == null || AID.length == 0) {
            throw new SmartcardExceptionEx("AID was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);
        }

        this.onProgress(String.format("Get CPLC: %d", System.currentTimeMillis() - startTimeMillis));
        byte[] CPLCData = smartcardHandler.getCPLC();
        if (CPLCData == null || CPLCData.length == 0) {
            throw new SmartcardExceptionEx("CPLC was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);
        }

        // Find the scheme for the AID in the local cache
        onProgress("Identifying scheme from local cache...");
        // Looks up the scheme by the raw AID bytes; a null result means no cached scheme matches
        // and is reported as READ_CARD_UNKNOWN_SCHEME, the one type handleError considers for a
        // retry.
        SchemeConfigDTO schemeConfig = realmManager.getSchemeConfigPhysicalReadMetaDataByAID(AID);
        if (schemeConfig == null) {
            // We don't know this scheme
            throw new SmartcardExceptionEx("The scheme for this card is not recognised. The card's AID could not be matched.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
        }

        // Log whether the scheme requires ATR resolution
        Timber.tag(logTag).d("Using scheme config [%s] for this read.%s", schemeConfig.id, schemeConfig.requiresSchemeResolution() ? " Full ATR resolution is required once card data is available." : " ATR resolution NOT required for this scheme.");

        // Create a script handler that will read data based on the scheme's scripts.
        NFCScriptHandler scriptHandler = new NFCScriptHandler(context, smartcardHandler, schemeConfig.physicalReadMetadataJSON, cardIdentifier, schemeConfig, this::logStep);

        // Run the validate script.
        this.onProgress(String.format("Execute script: %d", System.currentTimeMillis() - startTimeMillis));
        // Runs the script named "Validate" from the scheme's read metadata; the data it yields is
        // collected in the script handler and read back below.
        scriptHandler.readScript("Validate", null);

        // Close the smartcard
        closeHandler();

        // Bundles the CPLC, the AID and the script's yielded data into the result that finishRead
        // posts.
        return new ValidateCardTaskResult(CPLCData, AID, scriptHandler.getYieldedData());

    }

    /**
     * Returns Unit so the method reference fits a callback that expects a Kotlin Unit-returning
     * function.
     */
    private Unit logStep(String stepDescription) {
        postProgress(stepDescription);
        return Unit.INSTANCE;
    }

    /**
     * Bridge used by ServiceCallable, whose call declares no checked exceptions; readCard's
     * checked exceptions pass through sneakyThrow unchanged and reach handleError with their
     * original type.
     */
    public static ValidateCardTaskResult callRead(CardReadTask task) {
        try {
            return task.readCard();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged for callers that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the compiler treats this throw as unchecked while
        // the original exception object is what gets thrown; the RuntimeException return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
