package uk.co.ixtetix.android.smartcard.sdk.client

import java.util.Arrays

/**
 * States which card schemes a search covers and which field values it should match. The public
 * constructor wraps a single scheme in a one-element list, while the internal one takes several.
 */
class CardSearchTaskParams {
    /** The card schemes to search **/
    var cardSchemes: List<String>
    var searchFields: Map<String, String>

    internal constructor(cardSchemes: ArrayList<String>, searchFields: Map<String, String>) {
        this.cardSchemes = cardSchemes
        this.searchFields = searchFields
    }

    constructor(cardScheme: String, searchFields: Map<String, String>) {
        cardSchemes = Arrays.asList(cardScheme)
        this.searchFields = searchFields
    }
}
