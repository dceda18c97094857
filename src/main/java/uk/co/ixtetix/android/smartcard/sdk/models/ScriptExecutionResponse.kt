package uk.co.ixtetix.android.smartcard.sdk.models

import uk.co.ixtetix.android.smartcard.sdk.common.CardData

/**
 * Holds the card data and applet checksums produced by a script execution
 */
data class ScriptExecutionResponse(
        val cardData: CardData?,
        val appletCheckSums: List<ByteArray>
)
