package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SchemeIntegrationReadException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.implementation.CardSchemeResolver;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.NFCOperationResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.NFCSyncOperation;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SmartcardHandler;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncRequest;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncResponse;

@SuppressLint("DefaultLocale")
class NfcCardReadTask extends ClientTask<ReadCardTaskResult> {
    private final String logTag = "SCSDK_" + this.getClass().getSimpleName();
    Context context;
    private enumSyncOption syncOption;

    private byte[] aidBytes;
    private final IManagementService managementService;
    private final IRealmManager realmManager;
    private long startTimeMillis;
    private IsoDep isoDep;
    private SmartcardHandler smartcardHandler;
    private String syncPlanId;
    private String sessionKey;
    /**
     * Set to true only after a successful sync.
     */
    private boolean cardReadSuccess = false;
    private CardSyncException syncException = null;
    /**
     * Holds only the last integration failure from the offline read.
     */
    private SchemeIntegrationReadException integrationException = null;

    NfcCardReadTask(Context context,
                    ISmartcardClientEventHandler eventHandler,
                    String sessionKey,
                    enumSyncOption syncOption,
                    IManagementService managementService,
                    IRealmManager realmManager,
                    HashMap<String, String> syncDevice) {

        // Call the base constructor.
        super(eventHandler, syncDevice);

        // Set the application context. This is required when the NFC scripts are executed.
        this.context = context;

        // Set the sync options with which we are operating.
        this.syncOption = syncOption;

        // Set the network management service which is used for syncing cards with the Smartcard
        // Management Server.
        this.managementService = managementService;

        // Set the realm manager which is required for looking up AIDs and scheme configs.
        this.realmManager = realmManager;

        // Passed unchanged to every NFCScriptHandler this task creates.
        this.sessionKey = sessionKey;
    }

    /**
     * Performs card syncing with the SmartcardManagementServer.
     *
     * @return the number of sync requests sent to the server
     * @throws SmartcardHandlerException
     */
    private Integer syncCard() throws SmartcardExceptionEx, SmartcardHandlerException {
        // Runs request and response rounds. Each server reply lists operations, and their APDU
        // replies form the next request, until a 204 ends the loop. Any failure throws, and the
        // error handler closes the handler.
        postProgress("**Initiating card sync**");

        // Connect to the card.
        {
            onProgress("Connecting...");
            smartcardHandler.connect();
        }

        // Start syncing the card with the server.
        {
            postProgress("Requesting card updates from the server...");

            // Reset the request count
            int requestCount = 0;

            // Get the master applet AID. We need to send this AID in the sync request.
            onProgress(String.format("Get AID: %d", System.currentTimeMillis() - startTimeMillis));
            byte[] aid = NFCScriptHandler.getCardAID(smartcardHandler, realmManager, this::reportProgress);
            // Kept in a field because handleSyncResponse builds every follow-up request from it,
            // not only this first one.
            aidBytes = aid;

            // Check that we've got an AID to use.
            if (aid == null || aid.length == 0)
                throw new SmartcardExceptionEx("AID was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);

            // Create the intial sync request
            SyncRequest syncRequest = new SyncRequest(aid);

            // Keep going round and upgrade the card until the server has no further requests.
            while (syncRequest != null) {
                // Increase the request counter
                requestCount++;

                // Make sure we're in limits before sending a request to the server
                checkRequestLimit(requestCount);

                // Output a log message stating that we proceeded with the next request.
                Timber.tag(logTag).d("next request has [%d] nfc operations", syncRequest.Operations.size());

                // Send the current sync request to the server
                syncRequest = sendSyncRequest(syncRequest);
            }

            // Counts every request sent, including the last one answered with 204. A card that is
            // already in sync gives 1.
            return requestCount;
        }
    }

    /**
     * Gets the most up to date data about the card from the server, using the last sync plan.
     *
     * @return the card data, or null if the server request failed
     */
    private CardData fetchCardData() {
        postProgress("Getting card data from the server...");

        // Make the call to fetch card data.
        LastSeenDataResponse response = managementService.getLastSeenData(syncPlanId);

        // Check if we successfully got the data we expected
        if (response.getHttpResponseStatus() != enumHttpResponseStatus.SUCCESS || response.getHttpException() != null) {
            // A non-SUCCESS status and an attached exception each count as failure. When an
            // exception is present, it is what gets logged.
            postProgress("Unable to get card data from the server.");

            if (response.getHttpException() != null)
                onProgress(String.format("HTTP exception: [%s]. Http response: [%s}.", response.getHttpException(), response.getHTTPResponseDetailedMessage()));
            else
                onProgress(String.format("Request to get card data failed [%s].", response.getHTTPResponseDetailedMessage()));

            // Return null object to indicate there was a failure.
            return null;
        }

        // We got back the data we were looking for - return the data!
        return response.data;
    }

    /**
     * Start a card read without syncing.
     */
    @SuppressLint("CheckResult")
    private void startNoSyncRead() {
        // readOfflineCard's result goes to notifyCardData, and anything it throws goes to
        // handleReadError.
        Single<CardData> observable = Single.fromCallable(this::readOfflineCard);

        observable
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::notifyCardData,
                        this::handleReadError
                );
    }

    /**
     * Start a sync operation.
     */
    @SuppressLint("CheckResult")
    private void startSync() {
        // syncCard's request count goes to onSyncSuccess, and anything it throws goes to
        // handleUpdateError.
        Single<Integer> observable = Single.fromCallable(this::syncCard);

        observable
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::onSyncSuccess,
                        this::handleUpdateError
                );
    }

    /**
     * Start a card read when we've already performed a card sync.
     */
    @SuppressLint("CheckResult")
    private void startCardRead() {
        // Fetch the card data
        Single<CardData> observable = Single.fromCallable(this::fetchCardData);

        // A failure while fetching or checking the server's card data goes to onSyncError, which
        // falls back to the offline read.
        observable
                // Check if the app is authorised to read this scheme
                .subscribe(
                        this::checkSchemeAuthorised,
                        this::onSyncError
                );
    }

    /**
     * Passed as a progress callback to getCardAID. Like logReadStep, logOfflineStep and
     * reportProgress, it only posts the message and returns Unit.INSTANCE.
     */
    private Unit logStatusMessage(String statusMessage) {
        postProgress(statusMessage);

        return Unit.INSTANCE;
    }

    private void closeHandler() {
        if (smartcardHandler != null) {
            smartcardHandler.close();
            Timber.tag(logTag).d("smartcard handler has been closed");
        }
    }

    /**
     * Entry point for a tapped card. A null intent reuses the IsoDep from an earlier call. Any
     * syncOption other than NO_SYNC syncs before reading.
     */
    public void handleIntent(Intent intent) {
        // Get the isodep object from the intent - if we've not already got one attached to the
        // task object.
        if (intent != null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            isoDep = IsoDep.get(tag);
        }

        // IsoDep.get returns null for a tag without ISO-DEP support, which also ends up here.
        if (isoDep == null) {
            finishWithMessage(
                    "Unable to attach to the NFC intent",
                    enumSmartcardClientErrorType.READ_CARD_ERROR
            );
            return;
        }

        // Check that we've got a management server to communicate with.
        if (managementService == null) {
            finishWithMessage(
                    "Management server object is null.",
                    enumSmartcardClientErrorType.INTERNAL_ERROR
            );
            return;
        }

        // Keep track of when we started reading the card.
        startTimeMillis = System.currentTimeMillis();

        // Create the card reader object.
        smartcardHandler = new SmartcardHandler(isoDep);

        // Check if we are just supposed to read the card without attempting a sync to update the
        // synced data on the card.
        if (syncOption == enumSyncOption.NO_SYNC) {
            // This path uses only the card and the cached scheme configs, with no server calls.
            startNoSyncRead();
        }
        // We need to sync this card.
        else {
            startSync();
        }
    }

    /**
     * Reads the card offline using the scheme configs in the local cache.
     *
     * @throws SmartcardExceptionEx
     * @throws SmartcardHandlerException
     */
    @SuppressLint("DefaultLocale")
    private CardData readOfflineCard() throws SmartcardExceptionEx, SmartcardHandlerException {
        postProgress("**Initiating offline card read**");
        CardData card = null;
        postProgress("Reading the card...");
        onProgress("Connecting...");
        smartcardHandler.connect();

        {
            {
                // Get the master applet AID. We need this AID so that we can get the scheme configuration
                // from the cache (which is keyed on master applet AIDs).
                onProgress( String.format("Get AID: %d", System.currentTimeMillis() - startTimeMillis));
                byte[] aid = NFCScriptHandler.getCardAID(smartcardHandler, realmManager, this::logStatusMessage);

                // Check that we've got an AID to use.
                if (aid == null || aid.length == 0)
                    throw new SmartcardExceptionEx("AID was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);

                // Get the scheme config for this card's AID from the cache.
                onProgress("Identifying scheme from local cache...");
                // Looks up the cache by AID only. When the matched scheme requires resolution,
                // resolveScheme below may replace it with another scheme that shares the AID.
                SchemeConfigDTO schemeConfig = realmManager.getSchemeConfigPhysicalReadMetaDataByAID(aid);

                if (schemeConfig == null) {
                    throw new SmartcardExceptionEx("The scheme for this card is not recognised. The card's AID could not be matched.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
                }

                Timber.tag(logTag).d(
                        "Using scheme config [%s] for this read.%s",
                        schemeConfig.id,
                        schemeConfig.requiresSchemeResolution() ? " Full ATR resolution is required once card data is available." : " ATR resolution NOT required for this scheme.");

                // Create the script handler. This object will carry out APDU operations on the card
                // based on the commands in the scheme script.
                NFCScriptHandler script = new NFCScriptHandler(
                        context,
                        smartcardHandler,
                        schemeConfig.physicalReadMetadataJSON,
                        sessionKey,
                        schemeConfig,
                        this::logOfflineStep
                );

                // Connect to the scheme and read the main applet data from the card.
                script.readScript("Offline Read", null);
                card = script.getCardData();

                if (card == null) {
                    throw new SmartcardExceptionEx("Unable to read the core card data from the card.", enumSmartcardClientErrorType.READ_CARD_ERROR);
                }
                // Resolve the scheme from the card data if this scheme requires it.
                schemeConfig = resolveScheme(card, aid, schemeConfig);

                // Check if this scheme makes use of integrations
                String[] integrations = schemeConfig.integrations;
                // Read after resolveScheme, so the integration list comes from the resolved scheme
                // config, not from the AID match.
                if (integrations != null && integrations.length > 0) {
                    // Loop through the integrations for this scheme
                    for (String integrid : schemeConfig.integrations) {
                        Timber.tag(logTag).d("Checking card for [%s] integration data.", integrid);

                        // Get the integration config from the cache
                        IntegrationConfigDTO integration = realmManager.getIntegrationConfig(integrid);

                        // Check that we have found an integration config in the cache.
                        if (integration == null) {
                            // A config missing from the cache is skipped and does not fail the
                            // read.
                            Timber.tag(logTag).d("WARNING: integration config [%s] not in cache. Could either be missing of not available to this app. Check scheme list for integration list errors.", integrid);
                            continue;
                        }

                        // Inform the client app that we're going to attempt to read this integrations data.
                        postProgress(String.format("Reading %s data", integrid));

                        // Integration failures never fail the read. Each one is stored in
                        // integrationException, and a later failure replaces an earlier one, so
                        // only the last is reported.
                        try {
                            // Create the script handler. This object will carry out APDU operations on the card
                            // based on the commands in the current integration config.
                            NFCScriptHandler intscript = new NFCScriptHandler(
                                    context,
                                    smartcardHandler,
                                    integration.physicalReadMetadataJSON,
                                    sessionKey,
                                    integration,
                                    this::logReadStep
                            );
                            // Connect to the integration applet and read the integration data from the card.
                            intscript.readScript("Offline Read", card);
                        } catch (SmartcardExceptionEx ex) {
                            Timber.tag(logTag).d("ERROR: Exception reading integration data for [%s]: [%s].", integrid, Helpers.getExceptionDetails(ex));

                            // There was an error reading integration data. It is only recorded if it wasn't caused by the main applet not being found.
                            if (ex.getSmartcardClientErrorType() == enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD) {
                                continue;
                            }
                            integrationException = new SchemeIntegrationReadException(String.format("Failed to get the card data for the [%s] integration. Core data applet is missing. See inner handled exception", integration.id), ex);
                        } catch (Exception ex) {
                            Timber.tag(logTag).d("ERROR: Exception reading integration data for [%s]: [%s].", integrid, Helpers.getExceptionDetails(ex));
                            integrationException = new SchemeIntegrationReadException(String.format("Unexpected error when reading card data for the [%s] integration. See inner exception.", integration.id), ex);
                        }
                    }
                } else {
                    Timber.tag(logTag).d("No integrations found in scheme config [%s].", schemeConfig.id);
                }
            }
            closeHandler();
            return card;
        }
    }

    private Unit logReadStep(String message) {
        postProgress(message);

        return Unit.INSTANCE;
    }

    private Unit logOfflineStep(String message) {
        postProgress(message);

        return Unit.INSTANCE;
    }

    private void handleReadError(Throwable error) {
        // Closed here because readOfflineCard closes the handler only on its success path.
        closeHandler();

        postProgress("Error reading card.");
        onProgress(String.format("Error reading card: [%s]", Helpers.getExceptionDetails(error)));

        ReadCardTaskResult updateError = null;
        // Partial results are kept only for SYNC, carrying the sync and integration outcomes
        // recorded so far. Other options report the error alone.
        if (syncOption == enumSyncOption.SYNC) {
            updateError = new ReadCardTaskResult(null, cardReadSuccess, syncException, integrationException);
        }

        if (error instanceof SmartcardHandlerException) {
            finishWithResult(
                    "An NFC operation failed. See inner exception.",
                    enumSmartcardClientErrorType.READ_CARD_ERROR,
                    error,
                    updateError
            );
        } else if (error instanceof SmartcardExceptionEx) {
            SmartcardExceptionEx ex = (SmartcardExceptionEx) error;
            // canResolveSchemeAgain always returns false, so an unknown-scheme error always
            // reaches finishWithError.
            if (ex.getSmartcardClientErrorType() == enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME && canResolveSchemeAgain()) {
                startNoSyncRead();
            } else {
                finishWithError(ex, updateError);
            }
        } else {
            finishWithResult(
                    "An exception was thrown when reading the card via NFC. See inner exception.",
                    enumSmartcardClientErrorType.INTERNAL_ERROR,
                    error,
                    updateError
            );
        }
    }

    /**
     * Logs the error and falls back to reading the card without syncing.
     */
    private void onSyncError(Throwable error) {
        // Reached from startCardRead. The connection was closed in onSyncSuccess, so the offline
        // read reconnects, and cardReadSuccess stays true.
        onProgress(String.format("OnError handling exception: [%s]", Helpers.getExceptionDetails(error)));
        // Move onto the no sync card read
        startNoSyncRead();
    }

    /**
     * Guards the sync loop against a server that keeps answering 206. The first request over the
     * limit is the 51st. It throws INTERNAL_ERROR before that request is sent. For options other
     * than SYNC_ONLY, the error handler then falls back to the offline read.
     */
    private void checkRequestLimit(int requestCount) throws SmartcardExceptionEx {
        // Check that we're not in a continuous loop of sending requests and receiving responses.
        if (requestCount > 50L) {
            String errorMessage = String.format("Maximum sync server requests limit exceeded [%d]. Synchronisation was stopped.", 50L);

            // The sync stops whatever the sync option.
            throw new SmartcardExceptionEx(errorMessage, enumSmartcardClientErrorType.INTERNAL_ERROR);
        }
    }

    private void notifyCardData(CardData cardData) {
        finishWithData(cardData, cardReadSuccess);
    }

    private SyncRequest sendSyncRequest(SyncRequest syncRequest) throws SmartcardExceptionEx {
        // Make the call to send the sync request.
        SyncResponse syncResponse = managementService.sync(syncRequest);

        // Make sure the response we received was not null.
        if (syncResponse == null) {
            throw new SmartcardExceptionEx("Sync response from the server was null.", enumSmartcardClientErrorType.INTERNAL_ERROR);
        }

        return handleSyncResponse(syncResponse);
    }
    /**
     * Turns one server response into the next request, or into null when the sync is finished.
     * Listed error codes throw SERVER_ERROR with a reason code. Codes not listed throw
     * SERVER_ERROR without one.
     */
    private SyncRequest handleSyncResponse(SyncResponse syncResponse) throws SmartcardExceptionEx {
        SyncRequest syncRequest = null;

        // Store the sync plan id so we can use it to retrieve the last seen card data
        if (syncResponse.syncPlan != null) {
            // Only a non-null plan replaces the stored id, so a later response without a plan
            // keeps the earlier id that fetchCardData sends.
            syncPlanId = syncResponse.syncPlan;
        }

        Timber.tag(logTag).d("http code from server: %s", syncResponse.getHttpCode());
        switch (syncResponse.getHttpCode())
        {
            // Sync complete
            case 204:
                onProgress("Synchronisation completed successfully.");
                return null;

            // More operations to run on the card
            case 206:
                // Before we continue to each operation, let's check some of the responses
                int respondedWithOperations = (syncResponse.operations != null) ? syncResponse.operations.size() : 0;
                onProgress(String.format("Server responded with %d operations", respondedWithOperations));
                // A 206 with null or empty operations is treated as a server error and is not
                // answered with another request.
                if (respondedWithOperations <= 0)
                {
                    onProgress(String.format("sync response has no operations [%s]", syncResponse.getHTTPResponseDetailedMessage()));
                    throw new SmartcardExceptionEx("Server sync response contained zero operations.", enumSmartcardClientErrorType.SERVER_ERROR);
                }

                // Create a new sync request
                syncRequest = new SyncRequest(aidBytes);

                // Update the request sync plan
                syncRequest.SyncPlan = syncResponse.syncPlan;

                // Set up the response operations for the next request
                syncRequest.Operations = new ArrayList<>();

                // Operations run on the card one at a time. The first failing APDU throws, and
                // that abandons the rest of the batch and the whole sync.
                for (NFCSyncOperation operation : syncResponse.operations) {
                    // Execute the current operation and add its responses to the list of sync operations
                    // in the sync request.
                    NFCOperationResponse response = executeOperation(operation);
                    if (response == null) {
                        throw new SmartcardExceptionEx("A sync operation failed", enumSmartcardClientErrorType.INTERNAL_ERROR);
                    } else {
                        logUpgradeProgress(response);
                    }

                    syncRequest.Operations.add(response);
                }

                onProgress(String.format("Returning APDU %d responses to the server...", syncRequest.Operations.size()));
                return syncRequest;

            case 404: // Unknown card
                onProgress(String.format("Synchronisation didn't complete [http:%s].", syncResponse.getHttpCode()));
                return throwServerError(syncResponse, enumCardSyncErrorReasonCode.UNKNOWN_CARD);
            case 406: // Card in wrong state
                onProgress(String.format("Synchronisation didn't complete [http:%s].", syncResponse.getHttpCode()));
                return throwServerError(syncResponse, enumCardSyncErrorReasonCode.CARD_IN_WRONG_STATE);
            case 410: // Sync timed out
                onProgress(String.format("Synchronisation didn't complete [http:%s].", syncResponse.getHttpCode()));
                return throwServerError(syncResponse, enumCardSyncErrorReasonCode.SYNC_TIMED_OUT);
            case 501: // Unknown card type
                onProgress(String.format("Synchronisation didn't complete [http:%s].", syncResponse.getHttpCode()));
                return throwServerError(syncResponse, enumCardSyncErrorReasonCode.UNKNOWN_CARD_TYPE);

            // Sync failures
            case 500: // Service failure
                onProgress(String.format("Synchronisation didn't complete [http:%s].", syncResponse.getHttpCode()));
                return throwServerError(syncResponse, enumCardSyncErrorReasonCode.SERVICE_FAILURE);
            case 502:
            case 504: // Upstream data unavailable
                onProgress(String.format("Synchronisation didn't complete [http:%s].", syncResponse.getHttpCode()));
                return throwServerError(syncResponse, enumCardSyncErrorReasonCode.UPSTREAM_DATA_UNAVAILABLE);

            // Unhandled http response
            default:
                throw new SmartcardExceptionEx(
                        String.format("Unhandled server http response code [%s]. [%s]",
                        syncResponse.getHttpCode(),
                        syncResponse.getHTTPResponseDetailedMessage()),
                        enumSmartcardClientErrorType.SERVER_ERROR
                );
        }
    }

    private Unit reportProgress(String message) {
        postProgress(message);

        return Unit.INSTANCE;
    }

    private void logUpgradeProgress(NFCOperationResponse operationResponse) {
        // Only the operation names listed here post the warning to keep the card in place. Any
        // other name posts nothing.
        switch (operationResponse.Name) {
            case "jcop.install_security_domain":
            case "rplCore.secure_applet":
            case "jcop.delete":
            case "rplCore.set_mifare_keys":
            case "jcop.put_key":
            case "jcop.upload_package":
            case "jcop.extradite_applet":
            case "jcop.install_applet":
            case "rplCore.init_datastores":
            case "rplCore.create_datastore":
            case "rplCore.configure_applet":
                postProgress("Upgrading card. Please do not remove the card.");
                break;

            default:
                // nothing
        }
    }

    /**
     * Declared to return SyncRequest only so the switch cases can write "return
     * throwServerError(...)". It always throws.
     */
    private SyncRequest throwServerError(SyncResponse response, enumCardSyncErrorReasonCode cardSyncErrorCode) throws SmartcardExceptionEx {
        throw new SmartcardExceptionEx(
                String.format("Server responded with http error code : [%s]", response.getHttpCode()),
                enumSmartcardClientErrorType.SERVER_ERROR,
                cardSyncErrorCode
        );
    }

    /**
     * Sends each base64 APDU of the operation to the card in order. Returns the replies in the
     * same order, base64 encoded, tagged with the operation's name and transaction.
     */
    private NFCOperationResponse executeOperation(NFCSyncOperation operation) throws SmartcardExceptionEx {
        Timber.tag(logTag).d("Op:" + operation.name);
        NFCOperationResponse operationResponse = new NFCOperationResponse();

        operationResponse.Name = operation.name;
        operationResponse.Transaction = operation.transaction;
        operationResponse.ApduResponses = new ArrayList<>();

        // Log how many APDUs this operation has.
        int respondedWithAPDUs = (operation.apduCommands != null) ? operation.apduCommands.size() : 0;
        onProgress(String.format("NFC op %s has %d APDUs", operation.name, respondedWithAPDUs));
        for (String base64ApduCommand : (operation.apduCommands != null) ? operation.apduCommands : new ArrayList<String>()) {
            Timber.tag(logTag).d("APDU:" + ByteUtils.base64StringToHexString(base64ApduCommand));
            onProgress(String.format("Send: %s", ByteUtils.base64StringToHexString(base64ApduCommand)));

            // Send the APDU command to the card
            byte[] response = smartcardHandler.transceive(ByteUtils.base64StringToByteArray(base64ApduCommand));

            // Check that we got a valid response
            if (response == null) {
                // A null reply from the card aborts the whole sync with READ_CARD_ERROR, not just
                // this operation.
                Timber.tag(logTag).d("APDU response: <null>");
                throw new SmartcardExceptionEx("Response to a send APDU command was null", enumSmartcardClientErrorType.READ_CARD_ERROR);
            } else {
                Timber.tag(logTag).d("APDU Response:" + ByteUtils.byteArrayToHexString(response));
                onProgress(String.format("Response: %s", ByteUtils.byteArrayToHexString(response)));
            }

            // Add the server response to the list of responses to return to the server.
            operationResponse.ApduResponses.add(ByteUtils.byteArrayToBase64(response));
        }

        return operationResponse;
    }

    /**
     * Under SYNC_ONLY the task ends here. For any other option the failure is stored in
     * syncException and the offline read runs, so the final result still reports why the sync
     * failed.
     */
    private void handleUpdateError(Throwable error) {
        closeHandler();
        // Cleared so that the results built after the offline read report false.
        cardReadSuccess = false;

        postProgress("Unable to update the card with the server.");
        onProgress(Helpers.getExceptionDetails(error));

        if (error instanceof SmartcardHandlerException) {
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                finishWithException(
                        "Unable to update the card - an NFC operation failed . See inner exception.",
                        enumSmartcardClientErrorType.READ_CARD_ERROR,
                        error
                );
                return;
            }
            // If we're also reading the card, record a CardSyncException and carry on with the
            // card read.
            syncException = new CardSyncException(
                    "Unable to update the card - an NFC operation failed . See inner exception.",
                    error
            );
        } else if (error instanceof SmartcardExceptionEx) {
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                finishWithError((SmartcardExceptionEx) error, null);
                return;
            }
            // If we're also reading the card, record a CardSyncException and carry on with the
            // card read.
            syncException = new CardSyncException(
                    "Error while trying to update the card. See inner exception.",
                    ((SmartcardExceptionEx) error).getCardSyncErrorCode(),
                    error
            );
        } else {
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                finishWithException(
                        "Unexpected error while trying to update the card.",
                        enumSmartcardClientErrorType.INTERNAL_ERROR,
                        error
                );
                return;
            }
            // If we're also reading the card, record a CardSyncException and carry on with the
            // card read.
            syncException = new CardSyncException(
                    "Unexpected error while trying to update the card. See inner exception.",
                    error
            );
        }

        // closeHandler ran above, so readOfflineCard connects again through the same
        // SmartcardHandler.
        startNoSyncRead();
    }

    /**
     * The handler is closed before the server read because startCardRead only talks to the
     * management service. SYNC_ONLY stops here and returns no card data.
     */
    private void onSyncSuccess(Integer numRequests) {
        closeHandler();

        postProgress("Successfully updated the card with the server.");
        onProgress(String.format("Sync completed in [%d]", numRequests));

        if (syncOption == enumSyncOption.SYNC_ONLY) {
            finishWithData(null, true);
            return;
        }

        // Move to the card read stage
        cardReadSuccess = true;
        startCardRead();
    }

    private boolean canResolveSchemeAgain() {
        // Scheme resolution is never retried.
        return false;
    }

    /**
     * Data from the server is returned only if the scheme it names is also in the local cache. A
     * missing config ends the task with UNAUTHORISED.
     */
    private void checkSchemeAuthorised(CardData card) {
        // Check if the app is authorised to read this scheme
        if (realmManager.getSchemeConfig(card.scheme.identifier) == null) {
            onProgress("App is not authorised to read this scheme.");
            finishWithMessage("You do not have access to this scheme.", enumSmartcardClientErrorType.UNAUTHORISED);
        } else {
            finishWithData(card, cardReadSuccess);
        }
    }

    /**
     * Chooses the final scheme for the card. With no resolution needed, the AID match stands.
     * Otherwise every cached scheme with this AID that has a non-empty resolver is passed to
     * CardSchemeResolver. The config for the identifier it returns then replaces the AID match.
     * Both failure paths close the handler before throwing READ_CARD_UNKNOWN_SCHEME.
     */
    private SchemeConfigDTO resolveScheme(CardData card, byte[] aidBytes, SchemeConfigDTO schemeConfig) throws SmartcardExceptionEx {
        // Check if the scheme config for this card requires resolution by full ATR (not just AID).
        if (schemeConfig.requiresSchemeResolution()) {
            Timber.tag(logTag).d(new String(card.scheme.dataBlocks.get(0).data));

            // Get a list of all of the possible schemes which match the AID.
            List<SchemeConfigDTO> resolutionSchemes = realmManager.getSchemeConfigsByAID(aidBytes);

            if (resolutionSchemes == null) {
                return null;
            }
            // Create a map object which can be sent to the resolver class.
            LinkedHashMap<String, String> resolvers = new LinkedHashMap<>();
            for (SchemeConfigDTO resolutionScheme : resolutionSchemes) {
                // Schemes without a resolver are left out of resolution.
                if (TextUtils.isEmpty(resolutionScheme.resolver)) {
                    continue;
                }
                resolvers.put(resolutionScheme.id, resolutionScheme.resolver);
            }

            // Create the Card Scheme Resolver object, which matches data from the card against
            // the resolvers of the candidate schemes.
            CardSchemeResolver schemeResolver = new CardSchemeResolver(resolvers, card);

            // If the resolver was not able to match a scheme, stop the read.
            card.scheme.identifier = schemeResolver.resolve();
            if (card.scheme.identifier == null) {
                // Log an error to debug diags
                Timber.tag(logTag).d("ERROR: AID resolution failed - it was not possible to match a scheme in the local cache for this AID [%s].", ByteUtils.byteArrayToHexString(aidBytes));
                closeHandler();
                throw new SmartcardExceptionEx("The scheme for this card is not recognised. It was not possible to resolve the card's AID with the loaded schemes.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
            }

            Timber.tag(logTag).d("AID was used to resolve to scheme [%s].", card.scheme.identifier);

            // Get the scheme definition for this scheme - it will include any integrations required.
            schemeConfig = realmManager.getSchemeConfig(card.scheme.identifier);

            // If the scheme is null here, we should log an error and exit
            if (schemeConfig == null) {
                // Log an error to debug diags
                Timber.tag(logTag).d("ERROR: Unable to find scheme [%s] in the cache.", card.scheme.identifier);
                closeHandler();
                throw new SmartcardExceptionEx(
                        String.format("Unable to find scheme [%s] in the local cache following scheme AID resolution.", card.scheme.identifier),
                        enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
            }

        } else {
            // The AID-matched scheme's id becomes the card's scheme identifier.
            card.scheme.identifier = schemeConfig.id;
        }
        return schemeConfig;
    }

    /**
     * Every success result carries the sync and integration exceptions recorded so far. A read can
     * therefore succeed while still reporting a failed sync or integration.
     */
    private void finishWithData(CardData card, boolean cardReadSuccess) {
        ReadCardTaskResult result = new ReadCardTaskResult(card, cardReadSuccess, syncException, integrationException);

        // Milliseconds since handleIntent set startTimeMillis.
        onProgress(String.format("Time taken: %d", System.currentTimeMillis() - startTimeMillis));

        postResult(result);

        Timber
                .tag("READ-NFC")
                .d("Done.");
    }

    private void finishWithError(SmartcardExceptionEx ex, ReadCardTaskResult partialResults) {
        onProgress(String.format("Time taken: %d", System.currentTimeMillis() - startTimeMillis));

        postException(ex, partialResults);

        Timber
                .tag("READ-NFC")
                .d("Done.");
    }

    private void finishWithMessage(String message, enumSmartcardClientErrorType errorType) {
        onProgress(String.format("Time taken: %d", System.currentTimeMillis() - startTimeMillis));

        postErrorType(errorType, message);

        Timber
                .tag("READ-NFC")
                .d("Done.");
    }


    /**
     * Posts no partial results. It is called only when a SYNC_ONLY update fails.
     */
    private void finishWithException(String message, enumSmartcardClientErrorType errorType, Throwable e) {
        onProgress(String.format("Time taken: %d", System.currentTimeMillis() - startTimeMillis));

        postErrorWithCause(
            null,
            errorType,
            message,
            e
        );

        Timber
                .tag("READ-NFC")
                .d("Done.");
    }

    /**
     * Called only from handleReadError, with partial results that are null unless syncOption is
     * SYNC.
     */
    private void finishWithResult(String message, enumSmartcardClientErrorType errorType, Throwable e, ReadCardTaskResult partialResults) {
        onProgress(String.format("Time taken: %d", System.currentTimeMillis() - startTimeMillis));

        postTypedError(
                errorType,
                message,
                e,
                partialResults
        );

        Timber
                .tag("READ-NFC")
                .d("Done.");
    }
}
