package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.models.request.AppInfoResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.CardSearchResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetValidatedCardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationSearchResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.RegisterClientResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.UpdateClientRegistrationResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncRequest;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncResponse;

/**
 * hello() or hello(boolean) must be performed before any other web call. The two client
 * registration methods order their arguments differently. countryCode is the fourth argument of
 * registerClient but the third of updateClientRegistration. Email is the second argument of
 * registerClient but the fourth of updateClientRegistration. Callers passing arguments by position
 * must match each signature exactly. Both methods take the address postfix as their last argument.
 * sync blocks the calling thread until the server answers, so callers should wrap it and run it on
 * a separate thread.
 */
public interface IManagementService {

    /**
     * Set a new API Key to use when authorising calls to VirCarda
     *
     * @param apiKey New API Key
     */
    void setAPIKey(String apiKey);

    /**
     * Call that must be performed at least once before any other Web calls.
     * Validates the SDK Id and API Key with VirCarda.
     * If validation is successful a new SDK instance and associated scheme data is
     * created locally, otherwise the existing data is updated.
     *
     * @return A HelloResponse with the operation response information.
     */
    HelloResponse hello();

    /**
     * Call that must be performed at least once before any other Web calls.
     * Validates the SDK Id and API Key with VirCarda.
     * If validation is successful a new SDK instance and associated scheme data is
     * created locally, otherwise the existing data is updated.
     *
     * @param syncSchemeData If true will sync both Integration and Scheme data
     * @return A HelloResponse with the operation response information.
     */
    HelloResponse hello(boolean syncSchemeData);

    /**
     * Get VirCarda App General details for the specified App Id.
     *
     * @return An AppInfoResponse with the operation response information and App details.
     */
    AppInfoResponse getAppInfo(String appId);

    /**
     * Get VirCarda Base render images for Schemes supported by this SDK instance
     *
     * @return A GetRenderImagesResponse with the operation response information.
     * The returned object must be generic T in GetRenderImagesResponse with the
     * property value RenderImages.
     */
    GetRenderImagesResponse getBaseRenderImages(String[] schemeIds, String renderSize);

    /**
     * Get VirCarda images resources
     *
     * @return A GetRenderImagesResponse with the operation response information.
     * The returned object contains a list of RenderImages.
     */
    GetRenderImagesResponse getRenderResources(String locale);

    /**
     * Get VirCarda scheme render items
     *
     * @return A GetRenderItemsResponse with the operation response information.
     * The returned object contains the RenderContent.
     */
    GetRenderItemsResponse getRenderItems(String schemeId);

    /**
     * Get OId.
     * Method must only be called once at the Start of an application.
     * OId is the client registration object required for Direct Integration
     *
     * @param clientName       Client name to use when registering the OId
     * @param clientEmail      Email to use when registering the OId
     * @param clientTelephone  TelephoneNumber to use when registering the OId
     * @param countryCode      Client CountryId to use when registering the OId
     * @param clientAddress    Address to use when registering the OId
     * @param clientPostCode   Postcode to use when registering the OId
     * @param clientCountry    Country to use when registering the OId
     * @param clientAddressPfx Company Address Postfix to use when registering the OId. Used by clients with multiple instances in the same regional area.
     * @return A RegisterClientResponse object with the operation response information.
     */
    RegisterClientResponse registerClient(String clientName, String clientEmail, String clientTelephone, int countryCode, String clientAddress, String clientPostCode, String clientCountry, String clientAddressPfx);


    /**
     * Updates the OId.
     * Method must only be called once at the Start of an application.
     * OId is the client registration object required for Direct Integration
     *
     * @param oId              Client OID
     * @param clientName       Client name to use when updating the OId
     * @param countryCode      Client CountryId to use when registering the OId
     * @param email            Email to use when updating the OId
     * @param phone            Client phone numer to use when updating the OId
     * @param address          Address to use when updating the OId
     * @param postcode         Client PostCode to use when updating the OId
     * @param country          Client Country name (not abbreviation) to use when updating the OId
     * @return An UpdateClientRegistrationResponse object with the operation response information.
     */
    UpdateClientRegistrationResponse updateClientRegistration(String oId, String clientName, int countryCode, String email, String phone, String address,
                                                              String postcode, String country, String addressPfx);


    /**
     * Get the available schemes for the specified SDK Id.
     * the SdkId should match the Id used to register the Application instance with VirCarda support
     *
     * @return A GetSchemeListResponse object with the operation response information.
     * The returned object contains a the List of available schemes.
     */
    GetSchemeListResponse getSchemeList();

    /**
     * Get the Integration details for the specified Integration Id.
     *
     * @param integrationId Integration Id to return configuration for
     * @return A GetIntegrationConfigAllResponse object with the operation response information.
     */
    GetIntegrationConfigAllResponse getIntegrationConfigAll(String integrationId);

    /**
     * Get the available Card Integrations for the specified SDK.
     * the SdkId should match the Id used to register the Application instance with VirCarda support
     *
     * @return A GetIntegrationListResponse object with the operation response information.
     * The returned object contains a list of available Integrations.
     */
    GetIntegrationListResponse getIntegrationList();

    /**
     * Get the Scheme details for the specified Scheme Id.
     *
     * @param schemeId Scheme Id to return configuration for
     * @return A GetSchemeConfigAllResponse object with the operation response information.
     * The returned object contains SchemeConfig and and List of AIDs.
     */
    GetSchemeConfigAllResponse getSchemeConfigAll(String schemeId);

    /**
     * Get the validated Card data for the specified card validation result.
     *
     * @param request Parameters to pass to the server
     * @return A GetValidatedCardDataResponse with the operation response information.
     */
    GetValidatedCardDataResponse getValidatedCardData(ValidateCardTaskResult request);

    /**
     * Get the latest Card data associated with the specified Card id.
     *
     * @param cardId Card id to pass to the server
     * @return An LastSeenDataResponse with the operation response information.
     */
    LastSeenDataResponse getLastSeenData(String cardId);

    /**
     * Search for a read token in order to progress a physical card read.
     * Generally used when integration requires a person to manually enter card details
     * instead of an NFC call being made
     *
     * @param searchParams Parameters to pass to the server
     * @return IntegrationSearchResponse object with the operation response information and a Read token for use in calls to VirCarda
     */
    IntegrationSearchResponse integrationSearch(IntegrationSearchTaskParams searchParams, String oId);

    /**
     * Return Card account details. Normally used by Direct Integration.
     *
     * @param searchParams Card account parameters to pass to the server
     * @return CardSearchResponse object with the operation response information
     */
    CardSearchResponse cardSearch(CardSearchTaskParams searchParams);

    /**
     * Processes a QR Code payload
     *
     * @param qrCodeText Static QR Code
     * @return LastSeenDataResponse object with the operation response information
     */
    LastSeenDataResponse getStaticQRCodeData(String qrCodeText);

    /**
     * It is called synchronously. A wrapper of this method should be called in a separate thread
     */
    SyncResponse sync(SyncRequest syncRequest);
}
