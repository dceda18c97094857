/*
 * Declares the local store for SDK, scheme and integration configs, render images, ATRAID
 * resolvers and sync status records. Readers return DTO or info objects keyed by ids or raw AID
 * bytes.
 */
package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import java.util.Date;
import java.util.List;
import java.util.Map;

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.AIDATRResolverDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.RenderImageDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;
import rpl.android.cardrendertransform.models.CardRenderImage;

public interface IRealmManager {
    void init();

    long getSchemeConfigCount();

    long getRenderImageCount();

    List<AIDATRResolverDTO> getAIDATRResolvers();

    /**
     * Takes the whole ATRAID list for one scheme together with that scheme's id.
     */
    void refreshAIDATRs(String schemeId, List<ATRAID> atrAids);

    Map<String, String> getAllSchemeResolvers();

    /**
     * The AID arrives as raw bytes and may match several scheme configs, so a list is returned.
     * The metadata lookup below returns a single config for the same input.
     */
    List<SchemeConfigDTO> getSchemeConfigsByAID(byte[] aid);

    SchemeConfigDTO getSchemeConfigPhysicalReadMetaDataByAID(byte[] aid);

    SchemeConfigDTO getSchemeConfig(String schemeId);

    List<SchemeConfigDTO> getAllSchemeConfigs();

    SchemeConfigDTO getFirstVirtualSchemeConfig();

    SDKConfigDTO getSDKConfig();

    RenderImageDTO getRenderImage(String imageId);

    List<SchemeInfo> getSchemeInfoList(boolean flag);

    SchemeInfo getSchemeInfo(String schemeId, boolean flag);

    List<IntegrationInfo> getIntegrationInfoList();

    List<CardRenderImage> getCardRenderImages();

    IntegrationConfigDTO getIntegrationConfig(String integrationId);

    SyncStatusDTO getSyncStatus(String syncId);

    void addOrUpdateIntegrationConfig(IntegrationConfigDTO integrationConfig) throws ServerSyncException;

    void addOrUpdateSchemeConfig(SchemeConfigDTO schemeConfig) throws ServerSyncException;

    void addOrUpdateBaseRenderImages(List<BaseRenderImage> baseRenderImages) throws ServerSyncException;

    void deleteSchemeConfig(String schemeId) throws ServerSyncException;

    /**
     * Unlike deleteSchemeConfig, declares no checked exception.
     */
    void deleteIntegrationConfig(String integrationId);

    /**
     * Returns an SDKConfigDTO, while every other writer here is void.
     */
    SDKConfigDTO updateSDKConfigAppValues(String appId, String appName, String appVersion, String appBuild);

    /**
     * Declares SmartcardClientException, not the ServerSyncException used by the scheme and
     * integration writers.
     */
    void addOrOverwriteSDKConfig(SDKConfigDTO sdkConfig) throws SmartcardClientException;

    void updateRenderItemsInSchemeConfig(String schemeId, String renderItemsJson) throws ServerSyncException;

    void updateSyncStatusSuccess(String syncId, String itemId, Date syncDate);

    /**
     * This overload records a failure with its causing Throwable, and the next one records only an
     * error code; both find the record by sync id and item id.
     */
    void updateSyncStatusFailed(String syncId, String itemId, Throwable error, enumSyncErrorCode errorCode);

    void updateSyncStatusFailed(String syncId, String itemId, enumSyncErrorCode errorCode);

    List<SyncStatusDTO> getAllSyncStatus();

    void clear();
}
