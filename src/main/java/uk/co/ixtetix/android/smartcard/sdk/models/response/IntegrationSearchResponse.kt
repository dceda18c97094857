package uk.co.ixtetix.android.smartcard.sdk.models.response

import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse

/**
 * Holds response data from an integration search request
 */
class IntegrationSearchResponse(message: String?, code: Int, detail: String?) : BaseHttpResponse(message, code, detail) {
    /**
     * Defaults to a new CardData, so this is never null even when no result is assigned.
     */
    var searchResult: CardData = CardData()
}
