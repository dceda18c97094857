package uk.co.ixtetix.android.smartcard.sdk.models.request

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams

/**
 * Holds all data required to perform a card search request call
 */
class CardSearchRequest(params: CardSearchTaskParams) {
    /**
     * Values are read from params once, at construction; reassigning params' properties afterwards
     * does not change this request.
     */
    var CardSchemes: List<String> = params.cardSchemes
    var SearchFields: Map<String, String> = params.searchFields
}
