package uk.co.ixtetix.android.smartcard.sdk

import io.reactivex.functions.Consumer
/**
 * Same adapter as Function1Consumer; accept only invokes the wrapped function.
 */
internal class Function1ConsumerAlt<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Invoke a function that accepts a parameter of a given type.
     *
     * @param t the value passed to the function.
     */
    override fun accept(t: T) {
        return function(t)
    }
}
