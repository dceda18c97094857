package uk.co.ixtetix.android.smartcard.sdk.client

/**
 * Only the SDK constructs this, but every field stays mutable afterwards.
 */
class IntegrationSearchTaskParams internal constructor(
        /** The integration to perform the search on  **/
        var integrationId: String,
        /** The card scheme to use during the search **/
        var cardScheme: String,
        /** The search parameters **/
        var searchFields: Map<String, String>)
