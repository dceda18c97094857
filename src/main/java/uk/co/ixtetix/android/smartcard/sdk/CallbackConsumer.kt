package uk.co.ixtetix.android.smartcard.sdk

import io.reactivex.functions.Consumer

/**
 * @suppress Class is used internally and therefore should not be visible to consumers of this API.
*/
internal class CallbackConsumer(private val callback: (Any?) -> Any?) : Consumer<Any?> {
    /**
     * Lets a Kotlin lambda serve as an RxJava Consumer; the lambda's return value is ignored.
     */
    override fun accept(t: Any?) {
        callback(t)
    }
}
