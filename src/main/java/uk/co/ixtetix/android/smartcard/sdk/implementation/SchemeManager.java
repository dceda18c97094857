/*
 * Keeps locally stored scheme data in step with a management server. Base render images are
 * fetched with a stored delta token. The scheme and integration lists are compared against what
 * the realm manager holds: entries the server no longer lists are deleted, and new or newer
 * entries are downloaded and written back. Each server step records its outcome as a sync status
 * under a key such as "scheme-list" or the item's identifier, with HTTP failures mapped to sync
 * error codes. Per-item downloads go through RxJava observables with no scheduler applied, so they
 * finish before the sync call returns, and their callbacks share the schemeSyncOk field.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeATRDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareType;
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationListItem;
import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeATR;
import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeListItem;

public class SchemeManager {

    private final String TAG = "SCSDK_SchemeManager";

    private IManagementService managementService;
    private IRealmManager realmManager;

    /**
     * Cleared by any failure while syncing a new scheme, meaning one with no cached config.
     * Failures for schemes that are already cached leave it set, so the overall sync still counts
     * as good.
     */
    private boolean schemeSyncOk = true;

    public SchemeManager(IManagementService managementService,
                         IRealmManager realmManager) {
        this.managementService = managementService;
        this.realmManager = realmManager;
    }

    /**
     * Public entry point for the image sync; returns true only when the images were written and
     * the new delta token was stored.
     */
    public boolean syncBaseRenderImages() {
        // Stays null when no status has been stored for "base-render-images", so the first request
        // carries no delta token.
        String deltaToken = null;
        SyncStatusDTO syncStatus = realmManager.getSyncStatus("base-render-images");
        if (syncStatus != null) {
            deltaToken = syncStatus.deltaToken;
        }
        Timber.tag(TAG).d("Loading base render images. Delta token = " + deltaToken);
        // The first argument is passed as null; the token saved on a successful response becomes
        // the one sent on the next call.
        GetRenderImagesResponse response = managementService.getBaseRenderImages(null, deltaToken);
        return handleBaseRenderImagesResponse(response);
    }

    /**
     * Checks run in order: null response, HTTP failure, then missing data or token. Each records a
     * failed status under "base-render-images" and returns false before anything is written.
     */
    @SuppressLint("DefaultLocale")
    private boolean handleBaseRenderImagesResponse(GetRenderImagesResponse response) {
        boolean success = false;

        if (response == null) {
            Timber.tag(TAG).d("Base render image refresh response was null");
            realmManager.updateSyncStatusFailed("base-render-images",
                    "Get base render images server response was null.", enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        if (!response.isHTTPSuccess()) {
            String msg = String.format("HTTP response code %d received. Details: [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(TAG).d(String.format("Base render image refresh response failed: %s", msg));
            realmManager.updateSyncStatusFailed("base-render-images",
                    msg, toSyncErrorCode(response.getHttpResponseStatus()));
            return false;
        }

        // A missing delta token is rejected as well as missing data, because success stores that
        // token for the next request.
        if (response.data == null || response.deltaToken == null) {
            Timber.tag(TAG).d("Base render image response content was malformed");
            realmManager.updateSyncStatusFailed("base-render-images",
                    "Render image response from server was successful but content was malformed.",
                    enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        // The status is marked successful only after the images are written, so a write that
        // throws never stores the new delta token.
        try {
            realmManager.addOrUpdateBaseRenderImages(response.data);
            Timber.tag(TAG).d(String.format("%d base render images received and updated in Realm", response.data.size()));
            realmManager.updateSyncStatusSuccess("base-render-images", response.deltaToken, null);
            success = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            realmManager.updateSyncStatusFailed("base-render-images",
                    "Exception thrown updating base render items. See inner exception for more info.", ex, enumSyncErrorCode.INTERNAL_ERROR);
        }

        return success;
    }

    public boolean syncSchemeConfigurations() {
        // Reset first because the scheme callbacks only ever clear it. The next statement calls
        // handleSchemeListResponse before it reads the field, so a new scheme that failed inside
        // that call makes the result false even when the list call itself succeeded.
        schemeSyncOk = true;
        // keeps any failure flagged while the new schemes were synced
        schemeSyncOk = handleSchemeListResponse(managementService.getSchemeList()) && schemeSyncOk;
        // Runs after the scheme pass. Its failures are recorded only as sync statuses and never
        // change the returned value.
        handleIntegrationListResponse(managementService.getIntegrationList());
        return schemeSyncOk;
    }

    /**
     * Returns false only when the list call itself fails; per-scheme failures are reported through
     * schemeSyncOk instead.
     */
    private boolean handleSchemeListResponse(GetSchemeListResponse response) {
        if (response == null) {
            Timber.tag(TAG).d("Get scheme list response was null.");
            realmManager.updateSyncStatusFailed("scheme-list",
                    "Get scheme list response from server was null.", enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        if (!response.isHTTPSuccess()) {
            String msg = String.format("HTTP response code %d received. Details: [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(TAG).d(String.format("ERROR: Get scheme list response failed: %s", msg));
            realmManager.updateSyncStatusFailed("scheme-list",
                    msg, toSyncErrorCode(response.getHttpResponseStatus()));
            return false;
        }

        if (response.schemes == null) {
            Timber.tag(TAG).d("ERROR: scheme list from server was null (although server response was good).");
            realmManager.updateSyncStatusFailed("scheme-list",
                    "Scheme list response from server was successful, but scheme list was null.",
                    null ,enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        processSchemeList(response.schemes);
        // The list's dateLastUpdated is stored as the status token for "scheme-list".
        realmManager.updateSyncStatusSuccess("scheme-list", response.dateLastUpdated, null);
        return true;
    }

    private void processSchemeList(List<SchemeListItem> schemes) {
        // Ensure that all scheme ids are forced to lower case
        for (SchemeListItem item : schemes) {
            item.identifier = item.identifier.toLowerCase();
        }

        Timber.tag(TAG).d(String.format("%d schemes returned by get server scheme list", schemes.size()));
        // Lower-casing happens before the stale check and the filter, so both look up cached
        // schemes by the lower-cased id; for example, a server id "ABC" matches a cached "abc" and
        // is kept.
        deleteStaleSchemes(schemes);

        List<SchemeListItem> schemesToSync = filterSchemesToSync(schemes);
        // When nothing is new or newer, no request is made for any scheme.
        if (schemesToSync.size() > 0) {
            fetchSchemeConfigs(schemesToSync);
        }
        else {
            Timber.tag(TAG).d("All schemes up to date - no sync'ing required.");
        }
    }

    /**
     * Returns the items to download, in server order. These are items with no cached config,
     * marked isNewScheme so that later failures clear schemeSyncOk, and items for which
     * DateUtils.isDateNewer returns true for the server date against the cached one. Any other
     * cached scheme is skipped without a request.
     */
    private List<SchemeListItem> filterSchemesToSync(List<SchemeListItem> schemes) {
        ArrayList<SchemeListItem> schemesToSync = new ArrayList<>();

        for (SchemeListItem item : schemes) {
            SchemeConfigDTO config = realmManager.getSchemeConfig(item.identifier);
            if (config == null) {
                Timber.tag(TAG).d(String.format("NEW scheme [%s] added to syncing list.", item.identifier));
                item.isNewScheme = true;
                schemesToSync.add(item);
            }
            else {
                Timber.tag(TAG).d(String.format("Checking delta server date [%s] against cached scheme date [%s] for scheme config [%s]...",
                        item.dateLastUpdated, config.dateLastUpdated, item.identifier));
                if (DateUtils.isDateNewer(item.dateLastUpdated, config.dateLastUpdated)) {
                    Timber.tag(TAG).d(String.format("[%s] scheme is out of date and requires a data refresh from the server.", config.id));
                    schemesToSync.add(item);
                }
            }
        }

        return schemesToSync;
    }

    /**
     * Deletes any schemes from realm that are NOT in the server scheme refresh list passed in
     * the delta response.
     *
     * @param schemes Delta get response list.
     */
    private void deleteStaleSchemes(List<SchemeListItem> schemes) {
        // Matched entries are removed from this list as the server list is walked, so what remains
        // is the cached schemes the server no longer lists. Example: cached a, b, c and server a,
        // c leave b, which is then deleted.
        List<SchemeInfo> cachedSchemes = realmManager.getSchemeInfoList(true);

        for (SchemeListItem item : schemes) {
            // See if this scheme is in the Realm db
            int index = -1;
            for (int i = 0; i < cachedSchemes.size(); i++) {
                String schemeId = cachedSchemes.get(i).getSchemeId();
                // A server id listed twice finds no match the second time, because its cached
                // entry was already removed.
                if (schemeId.equals(item.identifier.toLowerCase())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                // this entry is in both realm and the deltaResponse.
                cachedSchemes.remove(index);
            }
        }

        // If any entries are left in the Realm scheme info list, they should be deleted,
        // as they are not in the delta get server response.
        for (SchemeInfo scheme : cachedSchemes) {
            Timber.tag(TAG).d(String.format("WARNING: deleting scheme [%s] from local storage.", scheme.getSchemeId()));
            try {
                // A failed delete is recorded under that scheme's own id, and the loop carries on
                // with the remaining schemes.
                realmManager.deleteSchemeConfig(scheme.getSchemeId());
            } catch (ServerSyncException e) {
                realmManager.updateSyncStatusFailed(scheme.getSchemeId(),
                        "Exception thrown when deleting a scheme.", e, enumSyncErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Each item is handed to syncScheme in list order on the calling thread. syncScheme routes
     * request errors to its own handler, so onErrorSchemeList runs only if syncScheme itself
     * throws; RxJava then ends the stream and the remaining schemes are not synced.
     */
    private void fetchSchemeConfigs(List<SchemeListItem> schemes) {
        Observable
                .fromIterable(schemes)
                .subscribe(this::syncScheme,
                        this::onErrorSchemeList);
    }

    /**
     * Records under a general key rather than a scheme id, since the failing item is not known
     * here.
     */
    private void onErrorSchemeList(Throwable throwable) {
        Timber.tag(TAG).d("onErrorSchemeList");
        throwable.printStackTrace();
        realmManager.updateSyncStatusFailed("general-scheme-config-sync-error",
                "Unexpected error processing scheme data list.", throwable, enumSyncErrorCode.INTERNAL_ERROR);
    }

    /**
     * Runs inside Observable.fromCallable in syncScheme. RxJava 2 turns a null return into a
     * NullPointerException error, so a null response reaches syncScheme's error handler rather
     * than onNextSchemeReceived.
     */
    private GetSchemeConfigAllResponse fetchSchemeConfig(SchemeListItem item) throws Exception {
        return managementService.getSchemeConfigAll(item.identifier);
    }

    /**
     * Same path as fetchSchemeConfig but for the scheme's render items; both requests use the
     * lower-cased identifier.
     */
    private GetRenderItemsResponse fetchRenderItems(SchemeListItem item) throws Exception {
        return managementService.getRenderItems(item.identifier);
    }

    /**
     * Zip combiner that pairs the two responses with the item's id and isNewScheme flag, so
     * onNextSchemeReceived can decide whether a failure clears schemeSyncOk.
     */
    private SchemeSyncResult combineSchemeResponses(SchemeListItem item,
                                                    GetSchemeConfigAllResponse schemeConfigResponse,
                                                    GetRenderItemsResponse renderItemsResponse) throws Exception {
        Timber.tag(TAG).d("Config and render item calls have both returned");
        return new SchemeSyncResult(
                item.identifier, schemeConfigResponse, renderItemsResponse, item.isNewScheme);
    }

    /**
     * Checks the config response first, then the render items. It stops at the first HTTP failure
     * after recording it under the scheme id, and writes to the realm manager only when both
     * responses succeeded.
     */
    private void onNextSchemeReceived(SchemeSyncResult syncResult) {
        Timber.tag(TAG).d(String.format("onNextSchemeReceived: scheme id [%s]", syncResult.schemeId));

        GetSchemeConfigAllResponse schemeConfigAll = syncResult.schemeConfigResponse;
        BaseHttpResponse renderItemsResponse = syncResult.renderItemsResponse;

        // check responses for errors
        if (!schemeConfigAll.isHTTPSuccess()) {
            // Only a new scheme clears the overall flag; an existing scheme keeps its cached
            // config, and the sync still reports success.
            if (syncResult.newScheme) {
                schemeSyncOk = false;
            }
            String msg = String.format("HTTP response code %d received. Details: [%s]", schemeConfigAll.getHttpCode(), schemeConfigAll.getHTTPResponseDetailedMessage());
            Timber.tag(TAG).d(String.format("ERROR: Get scheme config response failed: %s", msg));
            realmManager.updateSyncStatusFailed(syncResult.schemeId,
                    msg, toSyncErrorCode(schemeConfigAll.getHttpResponseStatus()));
            return;
        }

        if (!renderItemsResponse.isHTTPSuccess()) {
            if (syncResult.newScheme) {
                schemeSyncOk = false;
            }
            String msg = String.format("HTTP response code %d received. Details: [%s]", renderItemsResponse.getHttpCode(), renderItemsResponse.getHTTPResponseDetailedMessage());
            Timber.tag(TAG).d(String.format("ERROR: Get scheme render items response failed: %s", msg));
            realmManager.updateSyncStatusFailed(syncResult.schemeId,
                    msg, toSyncErrorCode(renderItemsResponse.getHttpResponseStatus()));
            return;
        }

        // write the scheme and render data to Realm as a DTO object
        try {
            // Stays empty when no "jcop" hardware type lists applications.
            String aid = "";
            List<SchemeATRDTO> atrList = new ArrayList<>();
            ArrayList<ATRAID> aidAtrs = new ArrayList<>();

            // Parse the hardware object in order to pick out the AIDs and ATR list
            List<HardwareType> hardwareTypes = schemeConfigAll.hardwareTypes;
            // Any exception in this block, including one from a hardware type without metadata, is
            // caught below and recorded against the scheme.
            if (hardwareTypes != null) {
                for (HardwareType type : hardwareTypes) {
                    // Only hardware types with identifier "jcop" are read; if several match, the
                    // last one with applications sets the primary AID.
                    if (type.identifier != null && type.identifier.equals("jcop")) {
                        if (type.metadata.applications != null) {
                            // The first listed application becomes the primary AID.
                            aid = type.metadata.applications[0];
                        }

                        if (type.atrs != null) {
                            for (SchemeATR atr : type.atrs) {
                                atrList.add(new SchemeATRDTO(atr.historicBytes, atr.weight));

                                if (type.metadata.applications != null) {
                                    // One ATRAID per ATR, each carrying the whole applications
                                    // array and that ATR's weight. For example, two ATRs and three
                                    // applications give two entries, each holding all three
                                    // applications.
                                    aidAtrs.add(new ATRAID(atr.historicBytes, type.metadata.applications, atr.weight));
                                }
                            }
                        }
                    }
                }
            }

            // The render items body is read as raw JSON, and its "data" field is stored as a
            // string with the config. A body without that field throws JSONException, which the
            // catch below records.
            String schemeData = parseDataField(renderItemsResponse.getRawHttpResponse());
            SchemeConfigDTO entry = new SchemeConfigDTO(schemeConfigAll, schemeData);
            entry.primaryAID = aid;

            // The config is written before its AID/ATR list is refreshed under the same id. Both
            // happen before the success status, so an exception in either one leads to a failed
            // status instead.
            realmManager.addOrUpdateSchemeConfig(entry);
            realmManager.refreshAIDATRs(entry.id, aidAtrs);
            Timber.tag(TAG).d("Scheme config for [%s] received and updated in Realm", entry.name);
            // Success is keyed by entry.id, while failures in this method are keyed by the
            // requested scheme id or by the config response's identifier.
            realmManager.updateSyncStatusSuccess(
                    entry.id,
                    schemeConfigAll.dateLastUpdated,
                    null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (syncResult.newScheme) {
                schemeSyncOk = false;
            }
            Timber.tag(TAG).d("ERROR: writing scheme config [%s] to Realm. Error: [%s]", schemeConfigAll.identifier, ex.toString());
            realmManager.updateSyncStatusFailed(schemeConfigAll.identifier,
                    String.format("Exception thrown updating the scheme config, render items or ATR list for [%s]. See inner exception for more info.", schemeConfigAll.identifier),
                    ex, enumSyncErrorCode.INTERNAL_ERROR);
        }
    }

    private void onErrorSchemeReceived(Throwable throwable) {
        Timber.tag(TAG).d("onErrorSchemeReceived");
        throwable.printStackTrace();
        realmManager.updateSyncStatusFailed("general-scheme-config-sync-error",
                "Unexpected error processing scheme schemes.", throwable, enumSyncErrorCode.INTERNAL_ERROR);
    }

    private void onCompleteSchemeReceived() {
        Timber.tag(TAG).d("onCompleteSchemeReceived");
    }

    /**
     * Carries one scheme's zipped responses from combineSchemeResponses to onNextSchemeReceived;
     * newScheme copies the list item's isNewScheme flag.
     */
    class SchemeSyncResult {
        String schemeId;
        GetSchemeConfigAllResponse schemeConfigResponse;
        GetRenderItemsResponse renderItemsResponse;
        boolean newScheme;

        SchemeSyncResult(String schemeId,
                         GetSchemeConfigAllResponse schemeConfigResponse,
                         GetRenderItemsResponse renderItemsResponse,
                         boolean newScheme) {
            this.schemeId = schemeId;
            this.schemeConfigResponse = schemeConfigResponse;
            this.renderItemsResponse = renderItemsResponse;
            this.newScheme = newScheme;
        }
    }

    /**
     * Extracts the scheme data stored in the 'data' field.
     */
    private String parseDataField(String responseData) throws JSONException {
        // JSONObject throws JSONException for text that is not a JSON object, and getString throws
        // it when "data" is absent; both exceptions propagate to the caller's catch.
        JSONObject jObject = new JSONObject(responseData);
        return jObject.getString("data");
    }

    private void handleIntegrationListResponse(GetIntegrationListResponse response) {

        // Same three checks as the scheme list, but each failure only records a status under
        // "integrations-list" and returns; nothing here affects what syncSchemeConfigurations
        // returns.
        if (response == null) {
            Timber.tag(TAG).d("Get integration list response was null");
            realmManager.updateSyncStatusFailed("integrations-list",
                    "HTTP response was null.", enumSyncErrorCode.INTERNAL_ERROR);
            return;
        }

        if (!response.isHTTPSuccess()) {
            String msg = String.format("HTTP response code %d received. Details: [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(TAG).d(String.format("Get integration list response failed: %s", msg));
            realmManager.updateSyncStatusFailed("integrations-list",
                    msg, toSyncErrorCode(response.getHttpResponseStatus()));
            return;
        }

        if (response.integrations == null) {
            Timber.tag(TAG).d("ERROR: integration list from server was null (although server response was good).");
            realmManager.updateSyncStatusFailed("integrations-list",
                    "Response from server was successful, but integration list was null.",
                    null ,enumSyncErrorCode.INTERNAL_ERROR);
            return;
        }

        syncIntegrations(response.integrations);
        // Set to success once syncIntegrations returns, even when single integrations failed;
        // those failures are recorded under their own ids.
        realmManager.updateSyncStatusSuccess("integrations-list", response.dateLastUpdated, null);
    }

    private void syncIntegrations(List<IntegrationListItem> integrations) {
        // Timber formats the count into the message itself.
        Timber.tag(TAG).d("Server returned %d integrations for this app.", integrations.size());

        // delete any integrations locally that are no longer in the server list
        deleteStaleIntegrations(integrations);

        // filter out integrations on the server that do not require updating locally
        List<IntegrationListItem> integrationsToSync = filterIntegrationsToRefresh(integrations);

        // Now refresh the rest
        fetchIntegrationConfigs(integrationsToSync);
        // Because the observable has no scheduler, every integration has been fetched and handled
        // by the time this logs; an empty list only logs.
        Timber.tag(TAG).d("All integrations have now been sync'ed.");
    }

    /**
     * Deletes any integration configs from realm that are NOT in the server integrations list
     * passed in.
     *
     * @param integrations integrationList from server
     */
    private void deleteStaleIntegrations(List<IntegrationListItem> integrations) {
        // Uses the same removal approach as deleteStaleSchemes, but ids are compared exactly with
        // no lower-casing. deleteIntegrationConfig is called without a catch, so an exception from
        // it leaves this method and ends the integration pass.
        List<IntegrationInfo> cachedIntegrations = realmManager.getIntegrationInfoList();

        for (IntegrationListItem item : integrations) {
            // See if this integration is in the Realm db
            int index = -1;
            for (int i = 0; i < cachedIntegrations.size(); i++) {
                String integrationId = cachedIntegrations.get(i).getIntegrationId();
                if (integrationId.equals(item.identifier)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                // this entry is in both realm and the integrationList from server.
                cachedIntegrations.remove(index);
            }
        }

        // If any entries are left in the Realm integration info list, they should be deleted,
        // as they are not in the integration list get server response.
        for (IntegrationInfo integration : cachedIntegrations) {
            Timber.tag(TAG).d(String.format("WARNING: deleting integration id [%s] as it is no longer in this apps server integration list.", integration.getIntegrationId()));
            realmManager.deleteIntegrationConfig(integration.getIntegrationId());
        }
    }

    /**
     * Mirrors filterSchemesToSync. Uncached integrations are flagged isNewIntegration and kept;
     * cached ones are kept only when DateUtils.isDateNewer returns true for the server date
     * against the cached one.
     */
    private List<IntegrationListItem> filterIntegrationsToRefresh(List<IntegrationListItem> integrations) {
        ArrayList<IntegrationListItem> integrationsToSync = new ArrayList<IntegrationListItem>();

        for (IntegrationListItem item : integrations) {
            IntegrationConfigDTO cachedIntegration = realmManager.getIntegrationConfig(item.identifier);
            if (cachedIntegration == null) {
                item.isNewIntegration = true;
                integrationsToSync.add(item);
            }
            else {
                if (DateUtils.isDateNewer(item.dateLastUpdated, cachedIntegration.dateLastUpdated)) {
                    integrationsToSync.add(item);
                }
            }
        }

        Timber.tag(TAG).d(String.format("%d integrations to be be refreshed (or downloaded if new).", integrationsToSync.size()));
        return integrationsToSync;
    }

    /**
     * As with schemes, an exception escaping onIntegrationReceived ends the stream, and the
     * remaining integrations are skipped; the method records its own request and write failures.
     */
    private void fetchIntegrationConfigs(List<IntegrationListItem> integrations) {
        Observable
                .fromIterable(integrations)
                .subscribe(this::onIntegrationReceived,
                        this::onErrorIntegrationReceived);
    }

    private void onIntegrationReceived(IntegrationListItem item) {
        // The request is made on the calling thread inside the subscriber, one integration at a
        // time.
        GetIntegrationConfigAllResponse integrationConfig = managementService.getIntegrationConfigAll(item.identifier);

        // Write config to realm db
        if (integrationConfig == null) {
            String msg = String.format("Get integration response for [%s] returned null.", item.identifier);
            Timber.tag(TAG).d(msg);
            realmManager.updateSyncStatusFailed(item.identifier,
                    msg, enumSyncErrorCode.INTERNAL_ERROR);
            return;
        }

        if (!integrationConfig.isHTTPSuccess()) {
            String msg = String.format("HTTP response code %d received. Details: [%s]", integrationConfig.getHttpCode(), integrationConfig.getHTTPResponseDetailedMessage());
            Timber.tag(TAG).d(String.format("Get integration config response failed: %s", msg));
            realmManager.updateSyncStatusFailed(item.identifier,
                    msg, toSyncErrorCode(integrationConfig.getHttpResponseStatus()));
            return;
        }

        // write the integration config to Realm
        try {
            // The success status uses entry.id and the response's dateLastUpdated, while failures
            // are keyed by the list item's identifier.
            IntegrationConfigDTO entry = new IntegrationConfigDTO(integrationConfig);
            realmManager.addOrUpdateIntegrationConfig(entry);
            Timber.tag(TAG).d(String.format("Integration config for [%s] received and updated in Realm", entry.id));
            realmManager.updateSyncStatusSuccess(
                    entry.id,
                    integrationConfig.dateLastUpdated,
                    null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Timber.tag(TAG).d(String.format("Error writing integration config [%s] to Realm. Error: [%s]", integrationConfig.identifier, ex.toString()));
            realmManager.updateSyncStatusFailed(item.identifier,
                    "Exception thrown updating an integration in the realm db. See inner exception for more info.",
                    ex, enumSyncErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Records under a general key, since the failing integration is not known here.
     */
    private void onErrorIntegrationReceived(Throwable throwable) {
        Timber.tag(TAG).d("onErrorIntegrationList");
        throwable.printStackTrace();
        realmManager.updateSyncStatusFailed("general-integrations-config-sync-error",
                "Unexpected error processing integrations data list.", throwable, enumSyncErrorCode.INTERNAL_ERROR);
    }

    /**
     * Both fromCallable sources run in order on this thread when zip subscribes, and zip emits
     * once with both responses. Any error from either request, or thrown from
     * onNextSchemeReceived, reaches the lambda. The lambda clears schemeSyncOk for a new scheme
     * and records the failure under the list item's id, then onErrorSchemeReceived records it
     * again under a general key.
     */
    private void syncScheme(SchemeListItem item) {
        Timber.tag(TAG).d(String.format("Syncing scheme [%s]...", item.identifier));

        // Two web calls are made to sync a scheme: the scheme config and its render items
        Observable.zip(
                Observable.fromCallable(() -> fetchSchemeConfig(item)),
                Observable.fromCallable(() -> fetchRenderItems(item)),
                (schemeConfigResponse, renderItemsResponse) ->
                        combineSchemeResponses(item, schemeConfigResponse, renderItemsResponse))
                .subscribe(this::onNextSchemeReceived,
                        throwable -> {
                            if (item.isNewScheme) {
                                schemeSyncOk = false;
                            }
                            realmManager.updateSyncStatusFailed(item.identifier,
                                    "Unexpected error fetching the scheme config or render items.", throwable, enumSyncErrorCode.INTERNAL_ERROR);
                            onErrorSchemeReceived(throwable);
                        },
                        this::onCompleteSchemeReceived);
    }

    /**
     * Maps an HTTP status to the code stored with a failure. BAD_REQUEST gives CLIENT_ERROR,
     * UNAUTHORISED and FORBIDDEN both give UNAUTHORISED, TIMEOUT gives SERVER_UNAVAILABLE, and any
     * unlisted status gives INTERNAL_ERROR. A null status throws NullPointerException from the
     * switch.
     */
    private enumSyncErrorCode toSyncErrorCode(enumHttpResponseStatus responseStatus) {
        switch(responseStatus) {
            case BAD_REQUEST:
                return enumSyncErrorCode.CLIENT_ERROR;

            case OFFLINE:
                return enumSyncErrorCode.OFFLINE;

            case UNAUTHORISED:
            case FORBIDDEN:
                return enumSyncErrorCode.UNAUTHORISED;

            case SERVER_ERROR:
                return enumSyncErrorCode.SERVER_ERROR;

            case TIMEOUT:
                return enumSyncErrorCode.SERVER_UNAVAILABLE;

            default: return  enumSyncErrorCode.INTERNAL_ERROR;
        }
    }
}
