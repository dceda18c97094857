/*
 * Initialises the SDK for one app and device, either by registering the device with the management
 * server or by refreshing an existing registration. start validates the parameters and compares
 * them with the configuration held in Realm. A mismatch clears the stored state and runs an RxJava
 * chain on the io scheduler: Hello, then register, then save, then fetch app info, version checks
 * and scheme sync. A match runs performInit on the io scheduler, which updates the registration,
 * checks versions and starts a scheme sync in the background. Every path ends in exactly one
 * posted result or posted error through the ClientTask base.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import io.reactivex.Single;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumVersionStatus;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.helpers.VersionChecker;
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;
import uk.co.ixtetix.android.smartcard.sdk.implementation.SchemeManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ISDKEvents;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.request.AppInfoResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetQRReaderConfigResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.RegisterClientResponse;

/**
 * Task that runs the set up steps that will allow SDK calls to the server.
 * <p>
 * Things that need to happen at install time:
 * 1 - client will construct SDK client, and app generated API key.
 * 2 - SDK client will call 'Hello' - to determine that MS is available, and to get the server time.
 * 3 - SDK will use the client API key to register, and get the app instance identifier.
 * 4 - SDK will save the app instance identifier and the configuration data to Realm, associated to the supplied client API key.
 * <p>
 * Subsequent app launch:
 * 1 - client will construct SDK client, and provide the same API key as last time.
 * 2 - SDK will detect the configuration data in Realm.
 */
class SdkInitTask extends ClientTask<InitTaskResult> {
    /**
     * Tag used for every Timber debug line written by this task.
     */
    private final String logTag = "SCSDK_TaskBase";
    /**
     * Used for the Android keystore calls in CertificateKeys, for the connectivity checks and for
     * reading ANDROID_ID.
     */
    private final Context context;
    private final IRealmManager realmManager;
    private final IManagementService managementService;
    private final ISDKEvents sdkEvents;
    private final IVircardaService vircardaService;

    /**
     * Assigned in start only after every parameter check has passed. All later steps read it, so
     * none of them may run before start.
     */
    private InitTaskParams taskParams;
    /**
     * Set by processHelloResponse before the register call runs. callRegisterClient and
     * saveRegistration both read this field and androidId, so Hello handling must come first on
     * the registration path.
     */
    private String apiKeyHash;
    private String androidId;

    /**
     * These are null until applyQrTimeConfig sets them.
     */
    Long timeDriftMillis = null;
    Long timeWarningThresholdSeconds = null;

    /**
     * The options map goes to the base class, and start reads the "force-re-init" flag back from
     * it through getOption.
     */
    SdkInitTask(
            Context context,
            ISmartcardClientEventHandler eventHandler,
            IRealmManager rmi,
            IManagementService msi,
            ISDKEvents sdkEvents,
            HashMap<String, String> options,
            IVircardaService vrdSVc) {

        super(eventHandler, options);

        this.context = context;
        this.realmManager = rmi;
        this.managementService = msi;
        this.sdkEvents = sdkEvents;
        this.vircardaService = vrdSVc;
    }

    /**
     * Carries the end of the registration chain to onRegistrationResult. A success holds only
     * appInstanceId. A failure holds an error type and an optional exception. Both null means the
     * failure has already been posted and must not be reported again.
     */
    class RegistrationOutcome {
        String appInstanceId;
        SmartcardClientException exception;
        enumSmartcardClientErrorType errorType;

        public RegistrationOutcome(enumSmartcardClientErrorType type, SmartcardClientException ex) {
            exception = ex;
            errorType = type;
        }

        public RegistrationOutcome(String appInstanceId) {
            this.appInstanceId = appInstanceId;
        }
    }

    /**
     * Entry point for the whole task. It either finishes early with a parameter error, starts a
     * fresh registration, or refreshes an existing one. It returns before the network work
     * completes, because that work runs on the io scheduler.
     */
    public void start(InitTaskParams params) {
        // The checks run in order, and the first one that fails posts MISSING_OR_BAD_PARAMETERS
        // and returns, so only one problem is reported per call.
        if (params == null) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "Task parameters are not set.");
            return;
        } else if (params.appVersion == null) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "appVersion parameter is null.");
            return;
        } else if (!Pattern.matches("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(-(0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(\\.(0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*)?(\\+[0-9a-zA-Z-]+(\\.[0-9a-zA-Z-]+)*)?$", params.appVersion)) {
            // Reached when appVersion fails the semantic version pattern. For example, "1.2.3" and
            // "1.2.3-beta.1+build.5" pass, while "1.2", "01.2.3" and "v1.2.3" fail because of a
            // missing patch number, a leading zero or a prefix.
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "appVersion parameter is not a valid semantic version number.");
            return;
        } else if (TextUtils.isEmpty(params.apiKey)) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "apiKey parameter is not valid.");
            return;
        } else if (TextUtils.isEmpty(params.appIdentifierName)) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "appIdentifierName parameter is not valid.");
            return;
        }

        taskParams = params;

        // A blank or all-whitespace friendly name becomes "unknown", so registration and the
        // stored config always carry some name.
        if (taskParams.appFriendlyName == null || taskParams.appFriendlyName.trim().length() == 0){
            taskParams.appFriendlyName = "unknown";
        }

        boolean forceReInit = getOption("force-re-init", false);

        SDKConfigDTO config = realmManager.getSDKConfig();

        // A full re-registration happens when nothing is stored, when the API key, app identifier,
        // OS version or device model has changed, when the keystore no longer holds a key for this
        // API key, or when the force option is set.
        if (config == null ||
                !config.clientApiKey.equals(taskParams.apiKey) ||
                !config.appIdentifierName.equals(taskParams.appIdentifierName) ||
                !config.osVersion.equals(taskParams.osVersion) ||
                !config.deviceModel.equals(taskParams.deviceModel) ||
                !CertificateKeys.hasKey(context, taskParams.apiKey) ||
                forceReInit) {

            if (config != null) {

                // need to rebuild system; clear existing data

                Timber.tag(logTag).d("WARNING*** Need to re-register. Possible reasons: apikey has changed, or access to Android keystore has been revoked (happens if user changes their lock pattern)");
                // Only the first matching reason is reported. A change of OS version or device
                // model, or a missing keystore key, falls through to the "cache is not accessible"
                // message.
                if (!config.clientApiKey.equals(taskParams.apiKey)){
                    onProgress("API key has changed - device will need to be re-registered.");
                }
                else if (!config.appIdentifierName.equals(taskParams.appIdentifierName)){
                    onProgress("App identifier name has changed - device will need to be re-registered.");
                }
                else if (forceReInit){
                    onProgress("Force SDK re-initialisation is TRUE.");
                }
                else {
                    onProgress("Rebuilding scheme configuration cache - current cache is not accessible.");
                }

                // Removes the old keystore key and the Realm data before registering, so the new
                // registration starts from an empty store.
                clearStoredConfig(config);
            }
            else if (forceReInit){
                onProgress("WARNING: Force SDK re-initialisation setting is TRUE.");
            }
            registerNewDevice();
            return;
        }

        Timber.tag(logTag).d("Device has already been registered with [MS_id: " + config.applicationId + "]. Refreshing scheme list...");

        // Writes the current app version, friendly name, OS version and device model into the
        // stored config, then passes the returned config to the update path so the server sees the
        // current values.
        checkForUpdates(realmManager.updateSDKConfigAppValues(taskParams.appVersion, taskParams.appFriendlyName, taskParams.osVersion, taskParams.deviceModel));
    }

    /**
     * Second stage of the registration chain. SUCCESS continues to the register call, OFFLINE
     * becomes a register response carrying the detailed message, and anything else fails the
     * Single so that handleRegistrationError receives it.
     */
    private Single<RegisterClientResponse> processHelloResponse(HelloResponse helloResponse) {
        // call register client endpoint

        Timber.tag(logTag).d("Processing Hello response for registration.");

        if (helloResponse != null && helloResponse.getHttpResponseStatus() == enumHttpResponseStatus.SUCCESS) {
            // The server's clock, not the device's, feeds the authentication code, so a wrong
            // device clock does not change the code.
            long currentServerDTMillis = DateUtils.getWebAPIDateStringInMilliSecs(helloResponse.serverTime);
            Timber.tag(logTag).d("Calling register client API...");

            // Stored so saveRegistration can persist the same public key value that was sent to
            // the server.
            apiKeyHash = CertificateKeys.getPublicKeyBase64(context, taskParams.apiKey);

            try {
                // If reading ANDROID_ID throws, a random UUID is used instead. That value is then
                // sent to the server and saved with the registration.
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                androidId = UUID.randomUUID().toString();
            }

            // Deferred with fromCallable, so the blocking register call runs when the chain is
            // subscribed on the io scheduler and any exception it throws becomes an error of the
            // Single.
            return Single.fromCallable(() ->

                    callRegisterClient(currentServerDTMillis));
        } else if (helloResponse != null && helloResponse.getHttpResponseStatus() == enumHttpResponseStatus.OFFLINE) {
            // The server could not be reached: the same outcome as a register call that cannot reach it.
            return Single.just(new RegisterClientResponse(null, 0, helloResponse.getHTTPResponseDetailedMessage()));
        } else {
            // an error occurred, none of the steps after this will work
            // post error and all further results back to client

            Callable helloError = () -> toHelloError(helloResponse);
            // This branch is reached for a null response or any status other than SUCCESS and OFFLINE.
            return Single.error(helloError);
        }
    }

    /**
     * Wraps the response's detailed message in a plain Throwable. Single.error calls it lazily, so
     * it is only built when the error is emitted.
     */
    private static Throwable toHelloError(HelloResponse helloResponse) throws Exception {
        return new Throwable(helloResponse.getHTTPResponseDetailedMessage());
    }

    /**
     * Sends the friendly name, version, public key, authentication code, hardware id, identifier,
     * OS version and model to the server. It depends on apiKeyHash and androidId having been set
     * by processHelloResponse.
     */
    private RegisterClientResponse callRegisterClient(long currentServerDTMillis) throws Exception {

        return managementService.registerClient(
                taskParams.appFriendlyName,
                taskParams.appVersion,
                apiKeyHash,
                computeAuthCode(taskParams.appIdentifierName, taskParams.apiKey, currentServerDTMillis),
                androidId,
                taskParams.appIdentifierName,
                taskParams.osVersion,
                taskParams.deviceModel
        );
    }

    /**
     * Passes the app identifier, the API key decoded from Base64 as the secret, the server time, a
     * length of 6 and the HmacSHA1 algorithm name to Totp.generateCode. Registration and
     * registration update both use it, so both produce their codes the same way.
     */
    private int computeAuthCode(String appIdentifierName, String clientApiKey, long currentServerDTMillis) {
        return Totp.generateCode(
                appIdentifierName,
                ByteUtils.base64StringToByteArray(clientApiKey),
                currentServerDTMillis,
                6,
                "HmacSHA1"
        );
    }

    /**
     * Maps each HTTP status of the register call to a RegistrationOutcome wrapped in a Single.
     * Failures are carried as values, not Single errors, so they reach onRegistrationResult rather
     * than handleRegistrationError.
     */
    private Single<RegistrationOutcome> processRegisterResponse(RegisterClientResponse response) {
        // if successful, commit to Realm the transient settings + UNI and public key

        Timber.tag(logTag).d("Processing RegisterClient response for registration.");

        if (response == null) {
            RegistrationOutcome outcome = new RegistrationOutcome(enumSmartcardClientErrorType.SERVER_ERROR,null);
            return Single.just(outcome);
        }

        switch (response.getHttpResponseStatus()) {
            case BAD_REQUEST:
                String errorMsg = response.getHTTPResponseDetailedMessage();
                // Within BAD_REQUEST, HTTP 422 is treated as an authorisation failure and any
                // other code as a server error. For example, 422 becomes UNAUTHORISED and 400
                // becomes SERVER_ERROR.
                enumSmartcardClientErrorType type =
                        response.getHttpCode() == 422
                                ? enumSmartcardClientErrorType.UNAUTHORISED
                                : enumSmartcardClientErrorType.SERVER_ERROR;
                RegistrationOutcome outcome = new RegistrationOutcome(type,new SmartcardClientException(errorMsg));
                return Single.just(outcome);
            case TIMEOUT:
                outcome = new RegistrationOutcome(enumSmartcardClientErrorType.SERVER_TIMEOUT,null);
                return Single.just(outcome);
            case UNAUTHORISED:
                outcome = new RegistrationOutcome(enumSmartcardClientErrorType.UNAUTHORISED,null);
                return Single.just(outcome);
            case SERVER_ERROR:
                errorMsg = response.getHTTPResponseDetailedMessage();
                outcome = new RegistrationOutcome(enumSmartcardClientErrorType.SERVER_ERROR,new SmartcardClientException(errorMsg));
                return Single.just(outcome);
            case OFFLINE:
                outcome = new RegistrationOutcome(enumSmartcardClientErrorType.OFFLINE,null);
                return Single.just(outcome);
            case SUCCESS:
                // A successful response without an app instance id cannot be used for later calls,
                // so it counts as a server error.
                if (TextUtils.isEmpty(response.appInstanceIdentifier)) {
                    outcome = new RegistrationOutcome(enumSmartcardClientErrorType.SERVER_ERROR,null);
                    return Single.just(outcome);
                }
                // saveRegistration posts its own error on failure, so that outcome carries no
                // error type and onRegistrationResult does not report it again.
                if (saveRegistration(response)) {
                    outcome = new RegistrationOutcome(response.appInstanceIdentifier);
                    return Single.just(outcome);
                }else{
                    outcome = new RegistrationOutcome(null,null);
                    return Single.just(outcome);
                }
            default:
                outcome = new RegistrationOutcome(enumSmartcardClientErrorType.INTERNAL_ERROR,null);
                return Single.just(outcome);
        }
    }

    /**
     * Builds a new SDKConfigDTO from the response id, the task parameters, apiKeyHash, androidId
     * and the current time, and writes it over any stored config. Returns true on success. On
     * failure it posts its own INTERNAL_ERROR and returns false.
     */
    private boolean saveRegistration(RegisterClientResponse response) {
        Timber.tag(logTag).d(String.format("Registration successful - app id [%s]", response.appInstanceIdentifier));

        // commit registration detail to Realm

        try {

            realmManager.addOrOverwriteSDKConfig(
                    new SDKConfigDTO(response.appInstanceIdentifier,
                            taskParams.appIdentifierName,
                            taskParams.apiKey,
                            apiKeyHash,
                            taskParams.appVersion,
                            taskParams.appFriendlyName,
                            androidId,
                            DateUtils.getCurrentTimeInMilliSecs(),
                            30,
                            taskParams.osVersion, taskParams.deviceModel));

            return true;
        } catch (SmartcardClientException scex) {
            scex.printStackTrace();

            // The error is posted here, so the caller only needs the boolean result.
            postErrorWithCause(
                    new InitTaskResult(),
                    enumSmartcardClientErrorType.INTERNAL_ERROR,
                    "Unexpected error occurred when committing configuration info to Realm.",
                    scex);

            return false;
        }
    }

    /**
     * Starts a fresh registration. Only the connectivity check runs on the calling thread; the
     * Hello and register calls and the stages after them run on the io scheduler, and the method
     * returns before they finish.
     */
    private void registerNewDevice() {
        Timber.tag(logTag).d("Registering new device...");

        // check connectivity

        if (Helpers.isOffline(context)) {
            // With no connection the task ends at once with an OFFLINE error and makes no server
            // calls.
            postProgress("Unable to register because the device is offline.");
            postErrorMessage(
                    new InitTaskResult(),
                    "Unable to register because the device is offline.",
                    enumSmartcardClientErrorType.OFFLINE,
                    null);
            return;
        }

        postProgress("Registering new device...");

        // initialise vircarda and then go into flatmap of hello then register

        // test hello - if business problem, report and exit
        // test register - if business problem, report and exit

        // if no problems, post result

        initVircarda();

        // Hello runs first because the register call needs the server time from its response.
        Single<HelloResponse> sdkInit = Single.fromCallable(managementService::hello);
        Single<RegisterClientResponse> helloResponseHandler = sdkInit.flatMap(this::processHelloResponse);
        Single<RegistrationOutcome> registrationResult = helloResponseHandler.flatMap(this::processRegisterResponse);

        ConsumerSingleObserver<RegistrationOutcome> observer = new ConsumerSingleObserver<>(this::onRegistrationResult, this::handleRegistrationError);

        // subscribeOn moves the whole chain, including the blocking callables, onto the io
        // scheduler. onRegistrationResult or handleRegistrationError then runs on that background
        // thread.
        registrationResult.subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Final stage of registration. On success it stores the new id in the management service,
     * fetches app info, checks the required and desired versions, starts the render image sync and
     * waits for the scheme configuration sync before posting the result.
     */
    private void onRegistrationResult(RegistrationOutcome outcome) {

        // no app instance id means something has gone wrong

        if (TextUtils.isEmpty(outcome.appInstanceId)) {
            Timber.tag(logTag).d("Client registration failed - app identifier not set.");
            // A null error type means saveRegistration has already posted the failure, so nothing
            // more is reported.
            if (outcome.errorType == null) {
                return;
            }
            postTypedError(
                    outcome.errorType,
                    "Device registration with the server failed.",
                    outcome.exception,null);
            return;
        }

        Timber.tag(logTag).d("Client registration successful - App id = " + outcome.appInstanceId);

        // Gives the new app instance id to the management service before the app info and scheme
        // sync calls below.
        managementService.setAPIKey(outcome.appInstanceId);

        // Read back from Realm, so it holds what saveRegistration has just written, including the
        // version compared below.
        SDKConfigDTO config = realmManager.getSDKConfig();

        AppInfoResponse appInfoResponse;

        try {
            appInfoResponse = reportProgress(config.appIdentifierName);
        } catch (InitExceptionEx ex) {
            postTypedError(
                    ex.getSmartcardClientErrorType(),
                    "Registration failed. Unable to get app info from the server.",
                    ex,
                    null);
            return;
        } catch (Exception ex) {
            postTypedError(
                    enumSmartcardClientErrorType.INTERNAL_ERROR,
                    "Registration failed. Unexpected error getting app info from the server.",
                    ex,
                    null);
            return;
        }

        // check version
        //  - stop now if app is too out of date

        boolean isOk = false;

        try {
            // A comparison failure is posted as INTERNAL_ERROR and ends the task. Here, unlike the
            // desired version check, it is not recorded in the result.
            isOk = isVersionAtLeast(config.version, appInfoResponse.requiredVersion);

        } catch (Exception ex) {
            postTypedError(
                    enumSmartcardClientErrorType.INTERNAL_ERROR,
                    "Registration failed. Unable to verify the app version.",
                    ex,
                    null);
            return;
        }

        // Below the required version, the task ends with an error whose result carries both server
        // versions and MUST_UPGRADE.
        if (!isOk) {
            postTypedError(
                    enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE,
                    "Initialisation has failed - your app version is out of date. See result for required versions.",
                    null,
                    new InitTaskResult(
                            null,
                            null,
                            appInfoResponse.desiredVersion,
                            appInfoResponse.requiredVersion,
                            enumVersionStatus.MUST_UPGRADE,
                            null
                    )
            );
            return;
        }

        // version checked, now work out whether we should ask app to upgrade

        enumVersionStatus versionStatus = null;
        InitException versionCheckEx = null;

        // A failure to compare against the desired version is not fatal. The exception is kept and
        // returned inside the result.
        try {
            versionStatus = computeVersionStatus(config.version, appInfoResponse.desiredVersion);
        } catch (InitException vex) {
            versionCheckEx = vex;
        }

        // The base render image sync runs in the background, and its outcome only reaches the log.
        startSchemeSync();

        // pull down all schemes
        postProgress("Downloading card scheme information...");

        // Unlike the update path, registration waits for the scheme configuration sync on this
        // thread, and a failure ends the task with SERVER_ERROR.
        if (!syncSchemes()) {
            postErrorMessage(
                    new InitTaskResult(),
                    "Unable to get card scheme configuration data from the server.",
                    enumSmartcardClientErrorType.SERVER_ERROR,
                    null);
            return;
        }

        // SDKInitialised fires only after the schemes have synced, and just before the result is
        // posted.
        sdkEvents.SDKInitialised();

        postResult(
                new InitTaskResult(
                        timeDriftMillis,
                        timeWarningThresholdSeconds,
                        appInfoResponse.desiredVersion,
                        appInfoResponse.requiredVersion,
                        versionStatus,
                        versionCheckEx
                )
        );
    }

    /**
     * Receives Single errors from the registration chain: a failed Hello, or an exception thrown
     * by the Hello or register calls. It reports them all as SERVER_ERROR with the throwable as
     * the cause.
     */
    private void handleRegistrationError(Throwable e) {
        e.printStackTrace();
        postProgress("Exception thrown while registering.");
        onProgress(Helpers.getExceptionDetails(e));
        postErrorWithCause(new InitTaskResult(), enumSmartcardClientErrorType.SERVER_ERROR, "Unexpected error occurred when registering with the server.", e);
    }

    /**
     * Update path for a device that is already registered. Offline, it finishes at once with an
     * empty result, relying on the cached configuration. Online, it runs performInit on the io
     * scheduler.
     */
    private void checkForUpdates(SDKConfigDTO config) {
        // Get appInfo and calculate version statuses

        // Must be online to check for updates.

        if (Helpers.isOffline(context)) {
            // The SDK is still reported as initialised offline, so the app can keep using the
            // stored scheme data.
            postProgress("Device is offline so unable to check for updates.");
            sdkEvents.SDKInitialised();
            postResult(new InitTaskResult());
            return;
        }

        Single<InitTaskResult> apiCallTask = Single.fromCallable(() -> performInit(config));

        // finishInit receives the value that performInit returns, and handleInitError receives
        // anything it throws.
        apiCallTask.subscribeOn(Schedulers.io()).subscribe(this::finishInit, this::handleInitError);
    }

    /**
     * Subscribes without subscribeOn, so the request and applyQrTimeConfig run on the calling
     * thread. Called from performInit on the io thread, this means the drift fields are set before
     * performInit builds its result.
     */
    private void fetchQrTimeConfig() {
        Single<GetQRReaderConfigResponse> apiCallTask = Single.fromCallable(() -> vircardaService.getQRReaderConfig());

        // runs on the calling (background) thread, so the drift is known before the result is built
        apiCallTask.subscribe(this::applyQrTimeConfig, this::logQrDriftError);
    }

    /**
     * Records how far the device clock is from the server clock, together with the server's
     * warning threshold. A parsed server time of zero or less leaves both fields as they were.
     */
    private void applyQrTimeConfig(GetQRReaderConfigResponse configResponse){
        // use server date and time to work out drift
        long currentServerDateTime = DateUtils.getWebAPIDateStringInMilliSecs(configResponse.serverDateTimeUTC);

        if (currentServerDateTime > 0) {
            onProgress("QR time drift configuration received.");
            // Positive drift means the device clock is behind. For example, a server time of
            // 1,000,500 ms and a local time of 1,000,000 ms give a drift of +500.
            timeDriftMillis = currentServerDateTime - System.currentTimeMillis();
            timeWarningThresholdSeconds = configResponse.timeWarningThresholdSeconds;
        }
        else {
            onProgress("QR time drift configuration response was empty.");
        }
    }

    private void logQrDriftError(Throwable e) {
        onProgress(String.format("Exception thrown checking QR time drift configuration [%s].", Helpers.getExceptionDetails(e)));
    }

    /**
     * The keystore key is removed first, under the API key stored in the old config. Then Realm is
     * cleared, and a failure there is posted as INTERNAL_ERROR.
     */
    private void clearStoredConfig(SDKConfigDTO config) {
        String clientApiKey = config.clientApiKey;
        if (clientApiKey != null) {
            CertificateKeys.deleteKey(context, clientApiKey);
        }

        try {
            realmManager.clear();
        } catch (Exception e) {
            e.printStackTrace();
            postErrorWithCause(
                    new InitTaskResult(),
                    enumSmartcardClientErrorType.INTERNAL_ERROR,
                    "Unexpected error clearing Realm for re-initialisation.",
                    e);
        }
    }

    /**
     * Success path of the update: signals SDKInitialised, then posts the result built by
     * performInit.
     */
    private void finishInit(InitTaskResult result){
        sdkEvents.SDKInitialised();
        postResult(result);
    }

    /**
     * Sorts errors from performInit. UNAUTHORISED and out-of-date errors end the task with an
     * error. Any other InitExceptionEx still initialises the SDK and returns the exception inside
     * the result. Any other throwable becomes an internal error.
     */
    private void handleInitError(Throwable throwable) {
        if (throwable instanceof InitExceptionEx) {
            InitExceptionEx initException = (InitExceptionEx) throwable;
            enumSmartcardClientErrorType errorType = initException.getSmartcardClientErrorType();

            // Only these two types stop initialisation. Server errors on the update path do not
            // prevent use of the already stored configuration.
            if (errorType == enumSmartcardClientErrorType.UNAUTHORISED ||
                    errorType == enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE) {
                String msg = "";

                if (errorType == enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE) {
                    msg = "Initialisation has failed - your app version is out of date. See result for required versions.";
                    postTypedError(
                            errorType,
                            msg,
                            null,
                            new InitTaskResult(
                                    null,
                                    null,
                                    initException.desiredVersion,
                                    initException.requiredVersion,
                                    enumVersionStatus.MUST_UPGRADE,
                                    null
                            )
                    );

                } else {
                    msg = "Initialisation failed. See inner exception.";
                    postTypedError(errorType, msg, throwable,null);
                }

                return;
            }

            // Empty version strings and a null version status, with the exception attached, tell
            // the caller that the version check could not be done.
            InitTaskResult result = new InitTaskResult(
                    null,
                    null,
                    "",
                    "",
                    null,
                    initException
            );

            sdkEvents.SDKInitialised();
            postResult(result);
            return;
        }

        // any other exception - just wrap it
        postInternalError(
                null,
                "Exception error when initialising. See inner exception.",
                throwable);
    }

    /**
     * Downloads base render images on the io scheduler without waiting. Success and failure only
     * reach logging callbacks, so neither path's result depends on it.
     */
    private void startSchemeSync() {
        SchemeManager SM = new SchemeManager(managementService, realmManager);
        Single<Boolean> apiCallTask = Single.fromCallable(SM::syncBaseRenderImages);

        apiCallTask.subscribeOn(Schedulers.io()).subscribe(this::logBaseRenderSync, this::logSchemeSyncError);
    }

    /**
     * Blocks the current thread while scheme configurations sync, reports progress and returns the
     * sync's boolean result. onRegistrationResult uses it; the update path does not call it.
     */
    private boolean syncSchemes() {
        SchemeManager SM = new SchemeManager(
                managementService,
                realmManager);

        boolean result = SM.syncSchemeConfigurations();

        postProgress("Scheme updates " + (result ? "completed successfully" : "FAILED. See scheme list for errors.") + ".");

        return result;
    }

    /**
     * The static invoke methods below forward to private members, so code in this package can run
     * single steps of the task directly.
     */
    public static InitTaskResult invokePerformInit(SdkInitTask t, SDKConfigDTO config) {
        try {
            return t.performInit(config);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void invokeFinishInit(SdkInitTask t, InitTaskResult result) {
        t.finishInit(result);
    }

    public static Throwable invokeHelloError(HelloResponse helloResponse) {
        try {
            return toHelloError(helloResponse);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean invokeSyncSchemes(SdkInitTask t) {
        return t.syncSchemes();
    }

    public static void invokeOnRegistration(SdkInitTask t, RegistrationOutcome outcome) {
        t.onRegistrationResult(outcome);
    }

    public static Single invokeProcessRegister(SdkInitTask t, RegisterClientResponse crResponse) {
        return t.processRegisterResponse(crResponse);
    }

    public static Single invokeProcessHello(SdkInitTask t, HelloResponse helloResponse) {
        return t.processHelloResponse(helloResponse);
    }

    public static void invokeHandleInitError(SdkInitTask t, Throwable throwable) {
        t.handleInitError(throwable);
    }

    public static void invokeSchemeSyncError(SdkInitTask t, Throwable throwable) {
        t.logSchemeSyncError(throwable);
    }

    public static void invokeRenderSyncDone(SdkInitTask t, Boolean res) {
        t.onRenderSyncDone(res);
    }

    public static void invokeLogRenderSync(SdkInitTask t, Boolean res) {
        t.logBaseRenderSync(res);
    }

    public static void invokeRegistrationError(SdkInitTask t, Throwable throwable) {
        t.handleRegistrationError(throwable);
    }

    public static void invokeQrDriftError(SdkInitTask t, Throwable throwable) {
        t.logQrDriftError(throwable);
    }

    public static void invokeApplyQrConfig(SdkInitTask t, GetQRReaderConfigResponse res) {
        t.applyQrTimeConfig(res);
    }

    public static void invokeQrFetchError(SdkInitTask t, Throwable throwable) {
        t.logQrFetchError(throwable);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter lets a checked exception leave a method that
        // does not declare it. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" so the compiler sees the method end there.
        throw (T) thrown;
    }

    private void logBaseRenderSync(Boolean res) {
        String msg = (res)
                ? "Base render image sync completed successfully"
                : "Base render image sync FAILED";

        Timber.tag(logTag).d(msg);
    }

    private void logQrFetchError(Throwable e) {
        e.printStackTrace();
    }

    private void onRenderSyncDone(Boolean res) {
        // nothing to do on success
    }

    private void logSchemeSyncError(Throwable e) {
        e.printStackTrace();
    }

    /**
     * Runs ensureVrdService on the io scheduler without waiting. Success goes to the no-op
     * callback and failure to a stack trace, so neither path depends on its outcome.
     */
    private void initVircarda() {
        Single<Boolean> activateVircarda = Single.fromCallable(vircardaService::ensureVrdService);

        activateVircarda.subscribeOn(Schedulers.io()).subscribe(
                this::onRenderSyncDone,
                this::logQrFetchError);
    }

    /**
     * Runs on the io thread from checkForUpdates. In order: Hello, registration update, app info,
     * required and desired version checks, background scheme sync, then the QR time config fetch
     * on this thread. Hard failures are thrown as InitExceptionEx for handleInitError; soft ones
     * are returned in the result.
     */
    private InitTaskResult performInit(SDKConfigDTO config) throws InitExceptionEx {

        initVircarda();

        // A blocking Hello call, safe here only because this method runs off the main thread.
        HelloResponse helloResponse = managementService.hello();

        if (helloResponse == null || !helloResponse.isHTTPSuccess()) {
            // something has gone wrong talking to the server

            throw new InitExceptionEx(
                    String.format("Unable to connect to server. Http response:[%s]",
                            helloResponse == null ? "<Hello response was null>" : helloResponse.getHTTPResponseMessage(debugMode)),
                    enumSmartcardClientErrorType.SERVER_ERROR);
        }

        long currentServerDTMillis = DateUtils.getWebAPIDateStringInMilliSecs(helloResponse.serverTime);

        // A server time of zero or less is unusable, because the authentication code below depends
        // on it.
        if (currentServerDTMillis <= 0) {
            throw new InitExceptionEx(
                    String.format(
                            "Bad server time returned by Hello [%s].", helloResponse.serverTime),
                    enumSmartcardClientErrorType.SERVER_ERROR);
        }

        // update the existing registration

        int totpCode = computeAuthCode(config.appIdentifierName, config.clientApiKey, currentServerDTMillis);

        // Sends the stored registration values, not the task parameters, with a fresh
        // authentication code. start has already copied the current version, name, OS and model
        // into config through updateSDKConfigAppValues.
        BaseHttpResponse bhr = managementService.updateClientRegistration(
                config.applicationId,
                config.appIdentifierName,
                totpCode,
                config.friendlyName,
                config.version,
                config.publicMSKey,
                config.hardwareId,
                config.osVersion,
                config.deviceModel);

        if (bhr == null) {
            // something has gone wrong talking to the server

            throw new InitExceptionEx(
                    "Unable to connect to server. UpdateRegistration response was null.",
                    enumSmartcardClientErrorType.SERVER_ERROR);
        } else if (!bhr.isHTTPSuccess()) {
            // something has gone wrong talking to the server

            int code = bhr.getHttpCode();

            // 401 and 403 become UNAUTHORISED, which handleInitError turns into a posted error.
            // Any other failing code becomes SERVER_ERROR, which still lets initialisation
            // complete.
            if (code == 401 || code == 403) {
                throw new InitExceptionEx(
                        String.format("UpdateRegistration call to server failed. Http response:[%s]",
                                bhr.getHTTPResponseMessage(debugMode)),
                        enumSmartcardClientErrorType.UNAUTHORISED);

            }

            throw new InitExceptionEx(
                    String.format("Unable to connect to server. Http response:[%s]",
                            bhr.getHTTPResponseMessage(debugMode)),
                    enumSmartcardClientErrorType.SERVER_ERROR);

        }

        // Get appInfo and calculate version statuses

        AppInfoResponse appInfoResponse = null;
        InitException iex = null;

        // Only UNAUTHORISED from app info is rethrown. Any other app info failure is kept in iex
        // and produces the partial result below.
        try {
            appInfoResponse = reportProgress(config.appIdentifierName);
        } catch (InitExceptionEx ex) {
            iex = ex;
            if (ex.getSmartcardClientErrorType() == enumSmartcardClientErrorType.UNAUTHORISED)
                throw ex;
        }

        // Without app info no version check is possible, so the result carries empty versions and
        // the exception.
        if (appInfoResponse == null)
            return new InitTaskResult(null, null, "", "", null, iex);

        boolean isOK = false;

        try {
            isOK = isVersionAtLeast(config.version, appInfoResponse.requiredVersion);
        } catch (InitException vex) {
            iex = vex;
        }

        // isOK stays false both when the version is too low and when comparison threw, so either
        // case throws the out-of-date exception with both server versions.
        if (!isOK)
            throw new InitExceptionEx(
                    "Server has rejected a request because your registered app version is out of date.",
                    enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE,
                    appInfoResponse.requiredVersion,
                    appInfoResponse.desiredVersion
            );

        enumVersionStatus versionStatus = null;

        try {
            versionStatus = computeVersionStatus(config.version, appInfoResponse.desiredVersion);
        } catch (InitException vex) {
            iex = vex;
        }

        // start async scheme sync

        startSchemeSync();

        // The scheme sync runs asynchronously; the result below does not wait for it.
        postProgress("Checking for card scheme updates...");

        // Must come before the return, because the drift fields read below are only filled once
        // this synchronous fetch has finished.
        fetchQrTimeConfig();

        onProgress("Checking QR time drift configuration with server...");

        // The drift fields hold what applyQrTimeConfig set, or null when the fetch failed.
        return new InitTaskResult(
                timeDriftMillis,
                timeWarningThresholdSeconds,
                appInfoResponse.desiredVersion,
                appInfoResponse.requiredVersion,
                versionStatus,
                iex
        );
    }

    /**
     * Fetches app info for the given identifier and turns failures into typed exceptions. A null
     * response becomes SERVER_ERROR. For a failed response, codes above 403 other than 401 (for
     * example 404 or 500) become SERVER_ERROR, and all other codes, including 400, 401 and 403,
     * become UNAUTHORISED.
     */
    AppInfoResponse reportProgress(String appName) throws InitExceptionEx {
        AppInfoResponse appInfoResponse = managementService.getAppInfo(appName);

        // HANDLE 401

        if (appInfoResponse == null) {
            // something has gone wrong talking to the server

            throw new InitExceptionEx(
                    "Unable to connect to server. App info response was null.",
                    enumSmartcardClientErrorType.SERVER_ERROR);
        } else if (!appInfoResponse.isHTTPSuccess()) {
            // something has gone wrong talking to the server

            int code = appInfoResponse.getHttpCode();

            // Checks in this order: 401 first, then codes above 403; all remaining codes go to the
            // UNAUTHORISED throw below.
            if (code != 401 && code > 403) {
                throw new InitExceptionEx(
                        String.format(
                                "AppInfo call request was rejected. Http response:[%s]", appInfoResponse.getHTTPResponseMessage(debugMode)),
                        enumSmartcardClientErrorType.SERVER_ERROR);
            }

            throw new InitExceptionEx(
                    "Server has responded with UNAUTHORISED when getting app info.",
                    enumSmartcardClientErrorType.UNAUTHORISED);
        }

        return appInfoResponse;
    }

    /**
     * Returns true when the installed version compares equal to or greater than the server's
     * required version. A null or empty required version returns false, which both callers treat
     * as out of date. Parse or compare failures are reported as progress and rethrown as
     * InitException.
     */
    boolean isVersionAtLeast(String appVersion, String requiredServerVersion) throws InitException {
        if (TextUtils.isEmpty(requiredServerVersion)) {
            return false;
        }

        try {
            VersionChecker required = new VersionChecker(requiredServerVersion);

            VersionChecker installed = new VersionChecker(appVersion);

            // The installed version is on the left, so a result of 0 or more means it meets the
            // requirement.
            return installed.compareTo(required) >= 0;
        } catch (Exception e) {
            String msg = String.format(
                    "Unable to compare app version [%s] with server required version.",
                    appVersion,
                    requiredServerVersion);
            onProgress(msg);
            throw new InitException(msg, e);
        }
    }

    /**
     * Returns SHOULD_UPGRADE only when the desired version compares greater than the installed
     * one. It returns null when they are equal, when the installed one is newer, or when no
     * desired version is given. Comparison failures are rethrown as InitException, which callers
     * keep in the result instead of failing.
     */
    enumVersionStatus computeVersionStatus(String appVersion, String desiredServerVersion) throws InitException {
        if (TextUtils.isEmpty(desiredServerVersion)) {
            return null;
        }

        try {
            VersionChecker desired = new VersionChecker(desiredServerVersion);

            VersionChecker installed = new VersionChecker(appVersion);

            // Here the desired version is on the left, the reverse of isVersionAtLeast, so a
            // positive result means the app is older than the version the server wants.
            return (desired.compareTo(installed) > 0) ? enumVersionStatus.SHOULD_UPGRADE : null;
        } catch (Exception e) {
            String msg = String.format(
                    "Unable to compare app version [%s] with server desired version.",
                    appVersion,
                    desiredServerVersion);
            onProgress(msg);
            throw new InitException(msg, e);
        }
    }



}
