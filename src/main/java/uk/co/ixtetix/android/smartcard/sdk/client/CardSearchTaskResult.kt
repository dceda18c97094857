package uk.co.ixtetix.android.smartcard.sdk.client

import uk.co.ixtetix.android.smartcard.sdk.common.CardData

/**
 * Card records found by a card search; only code in this module can build one.
 */
class CardSearchTaskResult internal constructor(
        val resultList: List<CardData>)
