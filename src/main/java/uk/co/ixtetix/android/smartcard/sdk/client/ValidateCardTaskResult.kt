package uk.co.ixtetix.android.smartcard.sdk.client

/**
 * The empty constructor leaves every field null and isValid false. The three-argument one sets
 * cplc, aid and the checksums, marks the result valid and leaves atr null.
 */
class ValidateCardTaskResult {
    var cplc: ByteArray? = null
    var aid: ByteArray? = null
    var appletCheckSums: List<ByteArray>? = null
    var atr: ByteArray? = null
    var isValid = false

    internal constructor() {}
    internal constructor(cplc: ByteArray, aid: ByteArray, checksums: List<ByteArray>) : this() {
        this.cplc = cplc
        appletCheckSums = checksums
        this.aid = aid
        isValid = true
    }
}
