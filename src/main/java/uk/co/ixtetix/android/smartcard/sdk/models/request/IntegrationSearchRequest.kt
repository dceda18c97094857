package uk.co.ixtetix.android.smartcard.sdk.models.request

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams

/**
 * Holds all data required to perform an integration search request call
 */
class IntegrationSearchRequest(params: IntegrationSearchTaskParams, integrationId: String) {
    /**
     * The integration id comes from the caller rather than from params; all three fields are
     * captured when the request is built.
     */
    var CardSchemeId: String = params.cardScheme
    var IntegrationId: String = integrationId
    var SearchFields: Map<String, String> = params.searchFields
}
