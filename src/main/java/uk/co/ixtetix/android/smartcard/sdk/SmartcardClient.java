/*
 * Keeps the SDK's shared state in static fields that init sets up: the options map, the api key, a
 * RealmManager created once, and management and Vircarda services rebuilt on each init. init then
 * starts SdkInitTask, and the initialised flag becomes true only through onSdkInitialised. The
 * task-starting calls pass these shared objects into a new task. readCard and readCardByQRCode
 * refuse with SDK_NOT_INITIALISED until the flag is set, and getSchemeList returns null until
 * then. The other calls do not check the flag.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKSchemeList;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.UpdateSchemeConfigTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.implementation.ManagementService;
import uk.co.ixtetix.android.smartcard.sdk.implementation.RealmManager;
import uk.co.ixtetix.android.smartcard.sdk.implementation.VircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.realm.modules.SDKRealmModule;

/**
 * The SDK's entry point. init must run first: it takes the options (the server addresses under
 * "management-service-url", "vircarda-service-url" and "vircarda-api-key", and the flags
 * "debug-mode" and "force-re-init") and the app's api key, which every later call shares. Each
 * asynchronous call starts a task that reports to its handler on the main thread.
 */
public class SmartcardClient {

    /**
     * Starts empty, and each init replaces it rather than merging into it.
     */
    private static HashMap<String, String> options = new HashMap<>();
    private static String apiKey;
    private static RealmManager realmManager;
    private static ManagementService managementService;
    private static VircardaService vircardaService;
    /**
     * volatile, so a value written on one thread is seen by callers on another. It is false from
     * the start of each init until onSdkInitialised.
     */
    private static volatile boolean initialised = false;

    public static void init(Context context, ISmartcardClientEventHandler<InitTaskResult> eventHandler, InitTaskParams params, HashMap<String, String> clientOptions) {
        // Cleared first, so guarded calls made while init runs are refused until onSdkInitialised
        // sets the flag again.
        initialised = false;
        // A null map becomes empty, so the options.get lookups below return null instead of
        // throwing.
        options = clientOptions != null ? clientOptions : new HashMap<>();
        apiKey = params != null ? params.apiKey : null;

        // Realm and the manager are created only on the first init. Later inits reuse them, so the
        // realm name and module stay as first built.
        if (realmManager == null) {
            Realm.init(context);
            realmManager = new RealmManager(new RealmConfiguration.Builder()
                    .name("smartcard-sdk.realm")
                    .modules(new SDKRealmModule())
                    .build());
            realmManager.init();
        }
        // The stored applicationId, or null when no config is stored yet, is passed to the
        // management service.
        SDKConfigDTO sdkConfig = realmManager.getSDKConfig();
        managementService = new ManagementService(options.get("management-service-url"), context, sdkConfig != null ? sdkConfig.applicationId : null);
        vircardaService = new VircardaService(context, options.get("vircarda-service-url"), options.get("vircarda-api-key"));

        new SdkInitTask(context, eventHandler, realmManager, managementService, SdkEventListener.sdkEvents, options, vircardaService).start(params);
    }

    public static boolean isInitialised() {
        return initialised;
    }

    static void onSdkInitialised() {
        initialised = true;
    }

    public static void getStatus(Context context, ISmartcardClientEventHandler<GetStatusTaskResult> eventHandler) {
        // Debug mode is on only when the option value is exactly "true".
        new StatusTask(context, eventHandler, vircardaService, managementService, options).checkStatus("true".equals(options.get("debug-mode")));
    }

    /**
     * The cached schemes and integrations; null until the SDK is initialised.
     */
    public static SDKSchemeList getSchemeList() {
        // Before initialisation there is no list at all, not an empty one.
        if (!initialised) {
            return null;
        }
        // The sync date and error code are null when no "scheme-list" status has been stored.
        SyncStatusDTO schemeListStatus = realmManager.getSyncStatus("scheme-list");
        return new SDKSchemeList(
                realmManager.getSchemeInfoList(false),
                realmManager.getIntegrationInfoList(),
                realmManager.getRenderImageCount(),
                schemeListStatus != null ? schemeListStatus.lastSyncAttemptDate : null,
                schemeListStatus != null ? schemeListStatus.lastSyncErrorCode : null);
    }

    public static SchemeInfo getScheme(String schemeId) {
        // There is no initialised check here, so init must have run at least once for realmManager
        // to exist.
        return realmManager.getSchemeInfo(schemeId, false);
    }

    public static void updateSchemeConfig(Context context, ISmartcardClientEventHandler<UpdateSchemeConfigTaskResult> eventHandler) {
        new SchemeUpdateTask(context, eventHandler, managementService, options, realmManager).startUpdate();
    }

    public static void readCard(Context context, ISmartcardClientEventHandler<ReadCardTaskResult> eventHandler, Intent intent, enumSyncOption syncOption) {
        // The error is posted to the handler through a ClientTask instead of being thrown, and no
        // read starts.
        if (!initialised) {
            new ClientTask<ReadCardTaskResult>(eventHandler, options).postErrorType(enumSmartcardClientErrorType.SDK_NOT_INITIALISED, "The SDK has not been initialised.");
            return;
        }
        new NfcCardReadTask(context, eventHandler, apiKey, syncOption, managementService, realmManager, options).handleIntent(intent);
    }

    public static void validateCard(Context context, ISmartcardClientEventHandler<ValidateCardTaskResult> eventHandler, Intent intent) {
        // Unlike readCard, there is no initialised check. apiKey and realmManager are whatever the
        // last init left, and null before any init.
        new CardReadTask(context, eventHandler, apiKey, realmManager, options).startFromIntent(intent);
    }

    public static void getValidatedCardData(Context context, ISmartcardClientEventHandler<GetValidatedCardDataTaskResult> eventHandler, ValidateCardTaskResult validateCardTaskResult) {
        new GetValidatedCardDataTask(eventHandler, managementService, options, realmManager).getCardDataFromServer(validateCardTaskResult);
    }

    public static void readCardByQRCode(Context context, ISmartcardClientEventHandler<ReadCardByQRCodeTaskResult> eventHandler, ReadCardByQRCodeTaskParams params) {
        if (!initialised) {
            new ClientTask<ReadCardByQRCodeTaskResult>(eventHandler, options).postErrorType(enumSmartcardClientErrorType.SDK_NOT_INITIALISED, "The SDK has not been initialised.");
            return;
        }
        new QRCodeReadTask(context, apiKey, eventHandler, params, options, realmManager, vircardaService, managementService).start();
    }

    public static void renderCard(Context context, ISmartcardClientEventHandler<RenderCardTaskResult> eventHandler, RenderCardTaskParams params) {
        // This also runs without the initialised check, using the options and realmManager from
        // the last init.
        new CardRenderTask(context, eventHandler, options, realmManager).startRender(params);
    }

    public static void integrationSearch(Context context, ISmartcardClientEventHandler<IntegrationSearchTaskResult> eventHandler, IntegrationSearchTaskParams params) {
        new TaskCITBCourseSearch(eventHandler, managementService, options).search(params);
    }

    public static void cardSearch(Context context, ISmartcardClientEventHandler<CardSearchTaskResult> eventHandler, CardSearchTaskParams params) {
        new CardSearchTask(eventHandler, managementService, options).search(params);
    }
}
