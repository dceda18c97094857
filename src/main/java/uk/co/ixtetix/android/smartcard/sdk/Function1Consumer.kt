package uk.co.ixtetix.android.smartcard.sdk

import io.reactivex.functions.Consumer
/**
 * Wraps a Kotlin lambda so it can be passed where Consumer is expected.
 */
internal class Function1Consumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Invoke a function that accepts a parameter of a given type.
     *
     * @param t the value passed to the function.
     */
    override fun accept(t: T) {
        function(t)
    }
}
