package uk.co.ixtetix.android.smartcard.sdk.models.response

import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse

/**
 * Holds response data from a card search request
 */
class CardSearchResponse(message: String?, code: Int, detail: String?) : BaseHttpResponse(message, code, detail) {
    /**
     * Starts as an empty list, so a response whose results are never assigned reads as no matches
     * rather than null.
     */
    var resultList: List<CardData> = emptyList()
}
