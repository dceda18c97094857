/*
 * Stores and reads the SDK's local state in a Realm database: the SDK config, scheme and
 * integration configs, render images, AID-to-ATR mappings and per-id sync status. Every public
 * method opens its own Realm from the single configuration, does its work, and closes it again.
 * Writes run through executeTransaction with a lambda that calls a public static put/remove
 * helper. That helper delegates to a private routine which runs inside the caller's transaction.
 * Reads build DTOs or client info objects while the instance is still open, and SchemeInfo and
 * IntegrationInfo also pull the last sync error code through getSyncStatus.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.text.TextUtils;
import android.util.Base64;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.AIDATRResolverDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.RenderImageDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmAIDATR;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmIntegrationConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSDKConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeATR;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSyncStatus;
import rpl.android.cardrendertransform.models.CardRenderImage;

/**
 * Handles the Realm database instance, based on the {@link RealmConfiguration}.
 */
public class RealmManager implements IRealmManager {

    /**
     * The only state held between calls; no Realm instance is kept open, and clear and init delete
     * the database files this configuration points at.
     */
    private RealmConfiguration realmConfiguration;

    public RealmManager(RealmConfiguration realmConfiguration) {
        this.realmConfiguration = realmConfiguration;
    }


    /**
     * @see IRealmManager#addOrOverwriteSDKConfig(SDKConfigDTO)
     */
    @Override
    public void addOrOverwriteSDKConfig(SDKConfigDTO sdkConfig) throws SmartcardClientException {
        // Starting at null lets the finally block close only an instance that was actually opened.
        // Any failure, including one thrown inside the transaction, reaches the caller as a
        // SmartcardClientException with the original as its cause.
        Realm realm = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            // executeTransaction commits when the lambda returns and cancels the write if it
            // throws, so a half-written SDK config row is never kept.
            realm.executeTransaction(r -> putSdkConfig(sdkConfig, r));
        } catch (Exception ex) {
            throw new SmartcardClientException("", ex);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * @see IRealmManager#addOrUpdateBaseRenderImages(List)
     */
    @Override
    public void addOrUpdateBaseRenderImages(List<BaseRenderImage> renderImageList) throws ServerSyncException {
        // Every image is converted before the database is opened; a constructor that throws here
        // is outside the try block, so it propagates as-is rather than as a ServerSyncException.
        ArrayList<RealmRenderImage> realmRenderImages = new ArrayList<>();
        for (BaseRenderImage baseRenderImage : renderImageList) {
            realmRenderImages.add(new RealmRenderImage(baseRenderImage));
        }

        // Commit to Realm.
        Realm realm = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            // The whole list goes to insertOrUpdate in one transaction, so either every image is
            // written, with existing primary keys overwritten, or none are.
            realm.executeTransaction(r -> putList(realmRenderImages, r));
        } catch (Exception ex) {
            throw new ServerSyncException("", ex);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * @see IRealmManager#addOrUpdateIntegrationConfig(IntegrationConfigDTO)
     */
    @Override
    public void addOrUpdateIntegrationConfig(IntegrationConfigDTO integrationConfig) throws ServerSyncException {
        Realm realm = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            // putIntegrationConfig builds a RealmIntegrationConfig from the DTO and upserts it,
            // replacing any row with the same primary key.
            realm.executeTransaction(r -> putIntegrationConfig(integrationConfig, r));
        } catch (Exception ex) {
            throw new ServerSyncException("", ex);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

    }

    /**
     * @see IRealmManager#addOrUpdateSchemeConfig(SchemeConfigDTO)
     */
    @Override
    public void addOrUpdateSchemeConfig(SchemeConfigDTO schemeConfig) throws ServerSyncException {
        Realm realm = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            // The scheme row is upserted on its own; ATR rows and the sync status row for the
            // scheme are left as they are, unlike the cascade used on delete.
            realm.executeTransaction(r -> putSchemeConfig(schemeConfig, r));
        } catch (Exception ex) {
            throw new ServerSyncException("", ex);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * @see IRealmManager#clear()
     */
    @Override
    public void clear() {
        // Realm.deleteRealm removes the database files for this configuration and only succeeds
        // when no instance for it is open.
        Realm.deleteRealm(realmConfiguration);
    }

    /**
     * @see IRealmManager#deleteIntegrationConfig(String)
     */
    @Override
    public void deleteIntegrationConfig(final String integrationId) {
        // There is no catch block, so errors from opening Realm or from the transaction reach the
        // caller unwrapped; the finally block still closes the instance.
        Realm realm = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            realm.executeTransaction(r -> removeIntegrationConfig(integrationId, r));
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * @see IRealmManager#deleteSchemeConfig(String)
     */
    @Override
    public void deleteSchemeConfig(String schemeId) throws ServerSyncException {

        // A null id returns before the database is opened, so the lambda below never sees null.
        if (schemeId == null) {
            return;
        }

        Realm realm = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            // The cascade runs in one transaction, so the scheme's ATR rows, its sync status row
            // and the scheme row are removed together or not at all.
            realm.executeTransaction(r -> removeSchemeConfig(schemeId, r));
        } catch (Exception ex) {
            throw new ServerSyncException(String.format("Exception thrown when deleting scheme [%s] from Realm.", schemeId), ex);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * @see IRealmManager#getAIDATRResolvers()
     */
    @Override
    public List<AIDATRResolverDTO> getAIDATRResolvers() {
        // One DTO per stored AID/ATR row; with an empty table the list is returned empty, and
        // try-with-resources closes the Realm either way.
        final List<AIDATRResolverDTO> aidatrResolvers = new ArrayList();

        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            RealmResults<RealmAIDATR> results = realm.where(RealmAIDATR.class).findAll();
            if (!results.isEmpty()) {
                for (RealmAIDATR aidatr : results) {
                    aidatrResolvers.add(new AIDATRResolverDTO(aidatr.getAid(), aidatr.getAtr()));
                }
            }
        }

        return aidatrResolvers;
    }

    /**
     * @see IRealmManager#getAllSchemeConfigs()
     */
    @Override
    public List<SchemeConfigDTO> getAllSchemeConfigs() {
        final List<SchemeConfigDTO> results = new ArrayList();

        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            // Only schemes with a non-null virtualReadMetadataJSON are returned;
            // getFirstVirtualSchemeConfig applies the same filter but returns only the first row.
            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            query.isNotNull("virtualReadMetadataJSON");
            RealmResults<RealmSchemeConfig> rows = query.findAll();

            if (rows.isEmpty()) {
                return results;
            }

            for (RealmSchemeConfig entity : rows) {
                results.add(new SchemeConfigDTO(entity));
            }

            return results;
        }
    }

    @Override
    public Map<String, String> getAllSchemeResolvers() {
        // Maps scheme id to resolver id, skipping schemes whose resolver is null or empty; rows
        // (a,"r1"), (b,"") and (c,null) give {a=r1}.
        HashMap<String, String> resolverMap = new HashMap<String, String>();
        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmResults<RealmSchemeConfig> results = realm.where(RealmSchemeConfig.class).findAll();

            if (results.isEmpty()) {
                return resolverMap;
            }

            for (int i = 0; i < results.size(); i++) {
                String resolverID = (results.get(i)).getResolver();
                if (!TextUtils.isEmpty(resolverID)) {
                    resolverMap.put(results.get(i).getId(), resolverID);
                }
            }

            return resolverMap;
        }
    }

    /**
     * @see IRealmManager#getAllSyncStatus()
     */
    @Override
    public List<SyncStatusDTO> getAllSyncStatus() {
        List<SyncStatusDTO> syncStatusList = new ArrayList();
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            // There is no filter, so every sync status row is returned whatever it belongs to; an
            // empty table gives an empty list.
            RealmResults<RealmSyncStatus> results = realm.where(RealmSyncStatus.class).findAll();
            for (RealmSyncStatus status : results) {

                syncStatusList.add(new SyncStatusDTO(status));
            }
            return syncStatusList;
        }
    }

    /**
     * @see IRealmManager#getCardRenderImages()
     */
    @Override
    public List<CardRenderImage> getCardRenderImages() {
        List<CardRenderImage> results = new ArrayList();
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            RealmQuery<RealmRenderImage> rowsQuery = realm.where(RealmRenderImage.class);
            RealmResults<RealmRenderImage> results2 = rowsQuery.findAll();
            // copyFromRealm returns unmanaged copies of all rows, and the loop reads id and data
            // from those copies.
            List<RealmRenderImage> renderImages = realm.copyFromRealm(results2);

            for (RealmRenderImage renderImage : renderImages) {
                // Each stored id has to parse as a UUID; UUID.fromString throws
                // IllegalArgumentException otherwise, and that ends the whole call.
                results.add(new CardRenderImage(UUID.fromString(renderImage.getId()), renderImage.getData()));
            }
        }

        return results;
    }

    /***
     *   @see IRealmManager#getFirstVirtualSchemeConfig()
     */
    @Override
    public SchemeConfigDTO getFirstVirtualSchemeConfig() {
        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            query.isNotNull("virtualReadMetadataJSON");
            // findFirst gives null when no scheme has virtual metadata, and the method then
            // returns null.
            RealmObject result = query.findFirst();
            return result != null ? new SchemeConfigDTO((RealmSchemeConfig) result) : null;
        }
    }

    /***
     * @see IRealmManager#getIntegrationConfig(String)
     */
    @Override
    public IntegrationConfigDTO getIntegrationConfig(String integrationId) {
        // A null id returns null without opening Realm.
        if (integrationId == null) {
            return null;
        }

        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            RealmQuery<RealmIntegrationConfig> rowQuery = realm.where(RealmIntegrationConfig.class);
            // The id is lowercased before matching, as deleteIntegrationConfigRecord also does;
            // "ABC-1" finds a row stored as "abc-1" but not one stored as "ABC-1".
            rowQuery.equalTo("id", integrationId.toLowerCase());
            RealmObject result = rowQuery.findFirst();

            return result != null ? new IntegrationConfigDTO((RealmIntegrationConfig) result) : null;
        }
    }

    /***
     * @see IRealmManager#getIntegrationInfoList()
     */
    @Override
    public List<IntegrationInfo> getIntegrationInfoList() {
        List<IntegrationInfo> integrationList = new ArrayList();

        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmQuery<RealmIntegrationConfig> rowQuery = realm.where(RealmIntegrationConfig.class);
            RealmResults<RealmIntegrationConfig> rows = rowQuery.findAll();

            for (RealmIntegrationConfig row : rows) {
                enumSyncErrorCode syncErrorCode = null;
                // getSyncStatus opens a second Realm instance on this thread for each row and
                // matches the id exactly, without lowercasing.
                SyncStatusDTO syncStatusDTO = getSyncStatus(row.getId());

                if (syncStatusDTO != null) {
                    syncErrorCode = syncStatusDTO.lastSyncErrorCode;
                }

                IntegrationInfo integrationInfo = new IntegrationInfo(
                        row.getId(),
                        row.getName(),
                        row.getDescription(),
                        row.getLogo(),
                        row.getLogoThumbnail(),
                        row.getSupportTelephoneNumber(),
                        DateUtils.getWebAPIDateValue(row.getDateLastUpdated()),
                        syncErrorCode);

                integrationList.add(integrationInfo);
            }
        }

        return integrationList;
    }

    /***
     *  @see IRealmManager#getRenderImage(String)
     */
    @Override
    public RenderImageDTO getRenderImage(final String id) {
        // The id is compared as given, without the lowercasing used for scheme and integration
        // ids. Whatever findFirst returns is handed to the RenderImageDTO constructor.
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            RealmQuery<RealmRenderImage> query = realm.where(RealmRenderImage.class); // get RealmImages
            query.equalTo("id", id);       // find id field == id
            RealmRenderImage result = query.findFirst(); // get 1st object
            return new RenderImageDTO(result);
        }

    }

    /***
     *  @see IRealmManager#getRenderImageCount()
     */
    @Override
    public long getRenderImageCount() {

        // count() asks the database for the number of rows without loading them; the instance is
        // closed explicitly afterwards.
        Realm realm = Realm.getInstance(realmConfiguration);
        RealmQuery<RealmRenderImage> query = realm.where(RealmRenderImage.class);

        long imageCount = query.count();
        realm.close();

        return imageCount;
    }

    /***
     *  @see IRealmManager#getSDKConfig()
     */
    @Override
    public SDKConfigDTO getSDKConfig() {
        // This stays null when no row exists and also when any exception is thrown, because the
        // catch below discards it, so callers see null in both cases.
        SDKConfigDTO result = null;
        Realm realm = null;

        try {
            realm = Realm.getInstance(realmConfiguration);

            RealmQuery<RealmSDKConfig> query = realm.where(RealmSDKConfig.class);
            // Only the first row is read; upsertSdkConfig always reuses that row, so the table is
            // treated as holding a single config.
            RealmSDKConfig sdkConfig = query.findFirst();
            if (sdkConfig != null) {
                result = new SDKConfigDTO(sdkConfig.getApplicationId(),
                        sdkConfig.getAppIdentifierName(),
                        sdkConfig.getClientAPIKey(),
                        sdkConfig.getPublicMSKey(),
                        sdkConfig.getVersion(),
                        sdkConfig.getFriendlyName(),
                        sdkConfig.getHardwareId(),
                        sdkConfig.getLastServerConnectUTC(),
                        sdkConfig.getLastServerConnectOfflineMaxDays(),
                        sdkConfig.getOsVersion(),
                        sdkConfig.getDeviceModel());
            }

        } catch (Exception ignored) {
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return result;
    }

    /***
     *  @see IRealmManager#getSchemeConfig(String)
     */
    @Override
    public SchemeConfigDTO getSchemeConfig(String schemeId) {
        if (schemeId == null) {
            return null;
        }

        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            // The same lowercasing as the other id lookups; a null id has already returned null
            // above.
            query.equalTo("id", schemeId.toLowerCase());
            RealmObject result = query.findFirst();

            return result != null ? new SchemeConfigDTO((RealmSchemeConfig) result) : null;
        }
    }

    @Override
    public long getSchemeConfigCount() {
        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            // Counts every scheme row, hidden or not and with or without virtual metadata.
            return query.count();
        }
    }

    /***
     *  @see IRealmManager#getSchemeConfigPhysicalReadMetaDataByAID(byte[])
     */
    @Override
    public SchemeConfigDTO getSchemeConfigPhysicalReadMetaDataByAID(byte[] AID) {

        // Only used as the fallback value when no row matches.
        SchemeConfigDTO result = null;

        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            // Look up the scheme by its Base64-encoded AID
            String base64AID = Base64.encodeToString(AID, Base64.NO_WRAP);

            // primaryAID is stored as a Base64 string, so the lookup is an exact string match;
            // NO_WRAP keeps line breaks out, and bytes {0x01,0x02} become "AQI=".
            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            query.equalTo("primaryAID", base64AID);
            RealmObject res = query.findFirst();

            return res != null ? new SchemeConfigDTO((RealmSchemeConfig) res) : result;
        }
    }

    @Override
    public List<SchemeConfigDTO> getSchemeConfigsByAID(byte[] AID) {
        List<SchemeConfigDTO> results = new ArrayList();

        // A null AID gives an empty list without opening Realm or encoding anything.
        if (AID == null) {
            return results;
        }

        // - Encode it.
        String base64AID = Base64.encodeToString(AID, Base64.NO_WRAP);

        // Get config objects
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            RealmQuery<RealmSchemeConfig> rowQuery = realm.where(RealmSchemeConfig.class);
            rowQuery.equalTo("primaryAID", base64AID);
            // Every scheme sharing the AID is returned, in the order findAll gives them; the
            // physical-read lookup above returns only the first.
            RealmResults<RealmSchemeConfig> rows = rowQuery.findAll();

            for (int i = 0; i < rows.size(); i++) {
                RealmSchemeConfig row = rows.get(i);

                results.add(new SchemeConfigDTO(row));
            }
        }

        return results;
    }

    /***
     *  @see IRealmManager#getSchemeInfo(String, boolean)
     */
    @Override
    public SchemeInfo getSchemeInfo(String schemeId, boolean filterHidden) {
        // A null id returns null before the database is touched.
        if (schemeId == null) {
            return null;
        }

        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmQuery<RealmSchemeConfig> rowQuery = realm.where(RealmSchemeConfig.class);
            rowQuery.equalTo("id", schemeId.toLowerCase());
            RealmObject result = rowQuery.findFirst();

            // Null is returned both when no row matches and when filterHidden is set and the row
            // is hidden, so callers cannot tell the two apart.
            if (result != null) {
                // Has this scheme been hidden from view?
                if (filterHidden && ((RealmSchemeConfig) result).isHidden()) {
                    // Do nothing - this config was not to be included as it is hidden
                    return null;
                } else {
                    return toSchemeInfo((RealmSchemeConfig) result);
                }
            } else {
                return null;
            }
        }
    }

    /***
     * @see IRealmManager#getSchemeInfoList(boolean)
     */
    @Override
    public List<SchemeInfo> getSchemeInfoList(boolean includeHidden) {
        List<SchemeInfo> schemes = new ArrayList();

        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            RealmResults<RealmSchemeConfig> rows = query.findAll();
            // sort returns a new result set, ascending by name by default, which is why the
            // variable is reassigned.
            rows = rows.sort("name");

            for (RealmSchemeConfig row : rows) {

                // Has this scheme been hidden from view?
                if (includeHidden || !row.isHidden()) {
                    schemes.add(toSchemeInfo(row));
                }
            }
        }

        return schemes;
    }

    /**
     * @see IRealmManager#getSyncStatus(String)
     */
    @Override
    public SyncStatusDTO getSyncStatus(final String syncStatusID) {
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            RealmQuery<RealmSyncStatus> query = realm.where(RealmSyncStatus.class);
            // The id is matched exactly; no lowercasing is applied, unlike the scheme and
            // integration lookups.
            query.equalTo("id", syncStatusID);
            RealmObject result = query.findFirst();

            return result != null ? new SyncStatusDTO((RealmSyncStatus) result) : null;
        }
    }

    @Override
    public void init() {
        Realm realm;
        // Connect to the realm to see if it exists:
        try {
            // Opening the Realm checks that the stored database can be used; if opening throws for
            // any reason, the files are deleted so the next open starts from an empty database.
            realm = Realm.getInstance(realmConfiguration);
            if (realm == null) {
                return;
            }
        } catch (Exception ex) {
            // The Realm could not be opened - clear it.
            Realm.deleteRealm(realmConfiguration);
            return;
        }
        // Closing releases the instance, so later opens and clear() are not blocked by an instance
        // left open here.
        realm.close();
    }

    /**
     * @see IRealmManager#refreshAIDATRs(String, List)
     */
    @Override
    public void refreshAIDATRs(String schemeId, List<ATRAID> atraids) {
        // Null inputs are ignored. Because each AID is committed separately, an exception partway
        // through leaves the AIDs already processed in the database.
        if (schemeId == null || atraids == null) {
            return;
        }

        // Each AID is written through its own transaction, so the order of the list decides which
        // mapping is stored first when weightings tie.
        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            // For each ATRAID object, add or update the RealmAIDATR rows:
            for (ATRAID atraid : atraids) {

                // Add the AIDs to the corresponding ATR:
                for (String aid : atraid.getAidArray()) {

                    // Is there already a row in RealmAIDATR for this AID?
                    // - If so, is the existing weighting for that AID less than this one?
                    realm.executeTransaction(r -> putAidAtr(aid, atraid, r));
                }
            }

        }
    }

    /**
     * @see IRealmManager#updateRenderItemsInSchemeConfig(String, String)
     */
    @Override
    public void updateRenderItemsInSchemeConfig(String schemeId, String renderItemsJSON) throws ServerSyncException {
        // The row is looked up outside the transaction and modified inside it on the same Realm
        // instance, so the managed object is still valid when the lambda runs.
        try (Realm realm = Realm.getInstance(realmConfiguration)) {

            // Write RenderItemsJSON to the applicable RealmSchemeConfig
            RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
            query.equalTo("id", schemeId.toLowerCase());
            RealmObject result = query.findFirst();

            // A missing scheme ends in a ServerSyncException; try-with-resources still closes the
            // Realm.
            if (result != null) {

                // Get the RealmSchemeConfig and update the RenderItems field:
                realm.executeTransaction(r -> putRenderItemsJson((RealmSchemeConfig) result, renderItemsJSON, r));
            } else {
                throw new ServerSyncException(String.format("Unable to update the render items JSON string in the SchemeConfig table for Scheme id [%s] - scheme does not exist.", schemeId));
            }
        }
    }

    /***
     * @see IRealmManager#updateSDKConfigAppValues(String, String, String, String)
     */
    @Override
    public SDKConfigDTO updateSDKConfigAppValues(String appVersion, String friendlyName, String osVersion, String deviceModel) {
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            // Arguments are passed by name to updateSdkConfigValues, whose parameter order
            // differs, starting with friendlyName. If no SDK config row exists, nothing is
            // written.
            realm.executeTransaction(r -> updateSdkConfigValues(friendlyName, appVersion, osVersion, deviceModel, r));
        }
        // Re-reads through a fresh Realm instance, so the caller gets the stored values, or null
        // when no config row exists.
        return getSDKConfig();
    }

    /***
     * @see IRealmManager#updateSyncStatusFailed(String, String, enumSyncErrorCode)
     */
    @Override
    public void updateSyncStatusFailed(String id, String errorMessageToStore, enumSyncErrorCode errorCode) {
        // The delta token and completion date are null because applySyncStatus only reads them on
        // success, so the previous token and last success date are kept.
        this.writeSyncStatus(id, false, null, null, errorMessageToStore, errorCode);
    }

    /***
     * @see IRealmManager#updateSyncStatusSuccess(String, String, Date)
     */
    @Override
    public void updateSyncStatusSuccess(String id, String deltaTokenToStore, Date syncCompletedDateToStore) {
        // A missing completion date becomes DateUtils.getCurrentDateTime(); on success
        // applySyncStatus clears lastError, and the null error code is not written.
        this.writeSyncStatus(id, true, deltaTokenToStore,
                syncCompletedDateToStore == null
                        ? DateUtils.getCurrentDateTime()
                        : syncCompletedDateToStore,
                null, null);
    }

    /**
     * @see IRealmManager#updateSyncStatusFailed(String, String, Throwable, enumSyncErrorCode)
     */
    @Override
    public void updateSyncStatusFailed(String syncStatusID, String errorMessageToStore, Throwable exception, enumSyncErrorCode errorCode) {

        // If an exception was specified, append its details to the error message:
        if (exception != null) {
            // With message "Timeout" and exception details "X" the stored text is "Timeout
            // Details: [X]"; with a null message only "X" is stored.
            if (errorMessageToStore == null) {
                errorMessageToStore = Helpers.getExceptionDetails(exception);
            } else {
                errorMessageToStore = String.format("%s Details: [%s]", errorMessageToStore, Helpers.getExceptionDetails(exception));
            }
        }

        // Call the common method for writing sync status factors:
        this.writeSyncStatus(syncStatusID, false, null, null, errorMessageToStore, errorCode);
    }

    /**
     * Builds the client-facing SchemeInfo from a row, adding a parsed render item count and the
     * last sync error code for the same id.
     */
    private SchemeInfo toSchemeInfo(RealmSchemeConfig schemeConfig) {
        SchemeInfo result;

        // Parse the RenderItems JSON to get the number of RenderItems:
        int renderItemsCount = 0;
        if (!TextUtils.isEmpty(schemeConfig.getRenderItemsJSON())) {
            // The count is 0 when there is no render items JSON, -1 when parsing it throws, and
            // the parsed count otherwise, so -1 marks JSON that could not be read.
            renderItemsCount = -1;
            try {
                renderItemsCount = Helpers.getRenderItemsCount(schemeConfig.getRenderItemsJSON());
            } catch (Exception ignored) {
            }
        }

        // Get the error code if applicable:
        enumSyncErrorCode syncErrorCode = null;
        // Opens another Realm instance on the same thread and matches the scheme id exactly.
        SyncStatusDTO syncStatusDTO = getSyncStatus(schemeConfig.getId());

        if (syncStatusDTO != null) {
            syncErrorCode = syncStatusDTO.lastSyncErrorCode;
        }

        // Create a new SchemeInfo object to return:
        result = new SchemeInfo(
                schemeConfig.getId(),
                schemeConfig.getName(),
                schemeConfig.getShort_name(),
                schemeConfig.getDescription(),
                schemeConfig.getLogo(),
                schemeConfig.getLogoThumbnail(),
                schemeConfig.getSupportTelephoneNumber(),
                schemeConfig.getDataEndpoint(),
                renderItemsCount,
                DateUtils.getWebAPIDateValue(schemeConfig.getDateLastUpdated()),
                syncErrorCode,
                schemeConfig.getStaticQRRegex(),
                schemeConfig.isSearchable());

        return result;
    }

    /**
     * Writes the current sync status for the specified sync ID and saves it in the
     * {@link RealmSyncStatus} table.
     *
     * @param syncStatusID        The unique identifier for the sync status.
     * @param successful          A value representing whether or not the sync was
     *                            successful.
     * @param deltaTokenToStore   The new deltaToken to store, if {@code successful}
     *                            is {@code true}.
     * @param syncCompletedDate   The timestamp of the completion of the sync, if
     *                            {@code successful} is {@code true}.
     * @param errorMessageToStore The message of any error that may have occurred
     *                            during the sync.
     * @param errorCode           The error code determined from any error that
     *                            occurred during the sync.
     */
    private void writeSyncStatus(final String syncStatusID,
                                 final boolean successful, final String deltaTokenToStore, final Date syncCompletedDate,
                                 final String errorMessageToStore, final enumSyncErrorCode errorCode) {

        // Each status write is its own transaction, so the find-or-create and the field updates in
        // applySyncStatus commit together.
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            realm.executeTransaction(r -> applySyncStatus(syncStatusID, successful, deltaTokenToStore,
                    syncCompletedDate, errorMessageToStore, errorCode, r));
        }
    }

    /**
     * Realm.insertOrUpdate writes each object in the collection, updating rows whose primary key
     * already exists; it has to run inside a transaction, which putList's callers provide.
     */
    private static void insertList(ArrayList mappingList, Realm realm) {
        realm.insertOrUpdate(mappingList);
    }

    /**
     * Everything runs inside the caller's transaction. If no scheme row matches the lowercased id,
     * nothing is deleted, including ATR and sync status rows keyed by that id.
     */
    private static void deleteSchemeConfigCascade(String schemeId, Realm realm) {
        RealmQuery<RealmSchemeConfig> query = realm.where(RealmSchemeConfig.class);
        query.equalTo("id", schemeId.toLowerCase());
        RealmObject result = query.findFirst();

        if (result == null) {
            return;
        }

        // Remove the scheme's ATR rows
        RealmQuery<RealmSchemeATR> AIDRowQuery = realm.where(RealmSchemeATR.class);
        AIDRowQuery.equalTo("schemeId", schemeId.toLowerCase());
        // deleteAllFromRealm removes every row the query matched, which can be zero, one or many
        // ATR rows.
        AIDRowQuery.findAll().deleteAllFromRealm();

        RealmQuery<RealmSyncStatus> syncStatusRowQuery = realm.where(RealmSyncStatus.class);
        syncStatusRowQuery.equalTo("id", schemeId.toLowerCase());
        syncStatusRowQuery.findAll().deleteAllFromRealm();

        // The scheme row goes last, after the rows that reference its id.
        result.deleteFromRealm();
    }

    private static void insertSchemeConfig(SchemeConfigDTO schemeConfigDTO, Realm realm) {
        // insertOrUpdate overwrites every field of an existing row with the same primary key, so a
        // partial DTO does not merge with stored values.
        RealmSchemeConfig schemeConfig = new RealmSchemeConfig(schemeConfigDTO);
        realm.insertOrUpdate(schemeConfig);
    }

    private static void insertIntegrationConfig(IntegrationConfigDTO integrationConfigDTO, Realm realm) {
        RealmIntegrationConfig integrationConfig = new RealmIntegrationConfig(integrationConfigDTO);
        realm.insertOrUpdate(integrationConfig);
    }

    /**
     * A missing row is a no-op; the id is lowercased the same way getIntegrationConfig lowercases
     * it.
     */
    private static void deleteIntegrationConfigRecord(String id, Realm realm) {
        RealmQuery<RealmIntegrationConfig> query = realm.where(RealmIntegrationConfig.class);
        query.equalTo("id", id.toLowerCase());
        RealmObject result = query.findFirst();
        if (result != null) {
            result.deleteFromRealm();
        }
    }

    /**
     * The setter persists because realmConfig is a managed object and the caller runs this inside
     * executeTransaction.
     */
    private static void setRenderItemsJson(RealmSchemeConfig realmConfig, String renderItemsJSON, Realm realm) {
        realmConfig.setRenderItemsJSON(renderItemsJSON);
    }

    /**
     * The public static helpers are the entry points used by the transaction lambdas; each
     * forwards to a private routine with the same Realm.
     */
    public static void putRenderItemsJson(RealmSchemeConfig realmConfig, String renderItemsJSON, Realm realm) {
        setRenderItemsJson(realmConfig, renderItemsJSON, realm);
    }

    public static void putSdkConfig(SDKConfigDTO sdkConfigDTO, Realm realm) {
        upsertSdkConfig(sdkConfigDTO, realm);
    }

    private static void upsertSdkConfig(SDKConfigDTO sdkConfigDTO, Realm realm) {

        // The first row is reused and a new one is created only when the table is empty, so
        // repeated calls do not add a second row.
        RealmSDKConfig sdkConfig = realm.where(RealmSDKConfig.class).findFirst();
        if (sdkConfig == null) {
            sdkConfig = realm.createObject(RealmSDKConfig.class);
        }
        // Every field is overwritten from the DTO, including any null values it carries.
        sdkConfig.setApplicationId(sdkConfigDTO.applicationId);
        sdkConfig.setAppIdentifierName(sdkConfigDTO.appIdentifierName);
        sdkConfig.setClientAPIKey(sdkConfigDTO.clientApiKey);
        sdkConfig.setVersion(sdkConfigDTO.version);
        sdkConfig.setFriendlyName(sdkConfigDTO.friendlyName);
        sdkConfig.setHardwareId(sdkConfigDTO.hardwareId);
        sdkConfig.setPublicMSKey(sdkConfigDTO.publicMSKey);
        sdkConfig.setLastServerConnectOfflineMaxDays(sdkConfigDTO.lastServerConnectOfflineMaxDays);
        sdkConfig.setLastServerConnectUTC(sdkConfigDTO.lastServerConnectUTC);
        sdkConfig.setOsVersion(sdkConfigDTO.osVersion);
        sdkConfig.setDeviceModel(sdkConfigDTO.deviceModel);
    }

    public static void putAidAtr(String aid, ATRAID aidatr, Realm realm) {
        upsertAidAtr(aid, aidatr, realm);
    }

    private static void updateSdkConfigValues(String friendlyName, String appVersion, String osVersion, String deviceModel, Realm realm) {
        // Unlike upsertSdkConfig, a missing row is not created here; the method returns and
        // nothing is written.
        RealmSDKConfig sdkConfig = realm.where(RealmSDKConfig.class).findFirst();
        if (sdkConfig == null) {
            return;
        }
        sdkConfig.setFriendlyName(friendlyName);
        sdkConfig.setVersion(appVersion);
        sdkConfig.setOsVersion(osVersion);
        sdkConfig.setDeviceModel(deviceModel);
    }

    private static void upsertAidAtr(final String aid, final ATRAID aidALUT, Realm realm) {
        RealmQuery<RealmAIDATR> queryExisting = realm.where(RealmAIDATR.class); // initial query
        queryExisting.equalTo("aid", aid); // add condition to query
        // The aid is matched exactly, and at most one row per aid is expected because it is used
        // as the primary key on creation.
        RealmAIDATR existingAIDRecord = queryExisting.findFirst(); // get result

        if (existingAIDRecord == null) {
            // There is no existing row in the RealmAIDATR table for the current AID - add it:

            RealmAIDATR aidATRRow = realm.createObject(RealmAIDATR.class, aid);

            // The new row was created with aid as its primary key value; ATR and weighting are
            // copied from the ATRAID.
            aidATRRow.setAtr(aidALUT.getAtr());
            aidATRRow.setWeighting(aidALUT.getWeighting());
        } else {
            // There is an existing AID record in the RealmAIDATR table for the given aid.
            // If the mapping we're syncing has a higher weighting, overwrite the ATR.
            if (aidALUT.getWeighting() > existingAIDRecord.getWeighting()) {
                // Only a strictly higher weighting replaces the mapping: stored 3 and incoming 5
                // switches to the new ATR, while stored 5 and incoming 5 keeps the existing one.
                existingAIDRecord.setWeighting(aidALUT.getWeighting());
                existingAIDRecord.setAtr(aidALUT.getAtr());
            }
        }
    }

    public static void removeIntegrationConfig(String integrationId, Realm realm) {
        deleteIntegrationConfigRecord(integrationId, realm);
    }

    public static void putIntegrationConfig(IntegrationConfigDTO integrationConfigDTO, Realm realm) {
        insertIntegrationConfig(integrationConfigDTO, realm);
    }

    public static void putSchemeConfig(SchemeConfigDTO schemeConfigDTO, Realm realm) {
        insertSchemeConfig(schemeConfigDTO, realm);
    }

    public static void removeSchemeConfig(String schemeId, Realm realm) {
        deleteSchemeConfigCascade(schemeId, realm);
    }

    public static void putList(ArrayList mappingList, Realm realm) {
        insertList(mappingList, realm);
    }

    /**
     * Finds the status row by exact id or creates it with that id as primary key, then records the
     * outcome; it must run inside a transaction.
     */
    private static void applySyncStatus(String id, boolean successful, String deltaTokenToStore, Date syncCompletedDate, String errorMessageToStore, enumSyncErrorCode errorCode, Realm r) {
        RealmQuery<RealmSyncStatus> query = r.where(RealmSyncStatus.class);
        query.equalTo("id", id);
        RealmSyncStatus syncStatus = query.findFirst();

        // If the SyncStatus doesn't exist, create it. Otherwise, update it:
        if (syncStatus == null) {
            syncStatus = r.createObject(RealmSyncStatus.class, id);
        }

        // Update the SyncStatus
        syncStatus.setWasLastSyncSuccessful(successful);
        // The attempt date is set on every call, success or failure, using the device clock
        // through new Date().
        syncStatus.setLastSyncAttemptDate(new Date());

        // If the sync was successful, set the appropriate values:
        if (successful) {
            syncStatus.setDeltaToken(deltaTokenToStore);
            syncStatus.setLastSuccessfulSyncDate(syncCompletedDate);
            // A success clears the stored error message but leaves the stored error code as it
            // was.
            syncStatus.setLastError(null);
        } else {
            // The message is written even when null, replacing any earlier error text.
            syncStatus.setLastError(errorMessageToStore);
            if (errorCode != null) {
                // The code is stored as its ordinal, so the stored numbers depend on the
                // declaration order of enumSyncErrorCode; a null code leaves the previous value in
                // place.
                syncStatus.setSyncErrorCode(errorCode.ordinal());
            }
        }
    }
}
