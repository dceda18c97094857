package uk.co.ixtetix.android.smartcard.sdk

/**
 * Wraps a Kotlin lambda so it can be passed where s3.c_2 is expected.
 */
internal class Function1Consumer<T>(private val function: (T) -> Unit) : s3.c_2<T> {
    /**
     * Invoke a function that accepts a parameter of a given type.
     *
     * @param t the value passed to the function.
     */
    override fun accept(t: T) {
        function(t)
    }
}
