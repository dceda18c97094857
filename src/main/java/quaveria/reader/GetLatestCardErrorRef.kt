/*
 * Forwards an error value, cast to a nullable Throwable, to TapNGoActivity.onSdkInitError.
 */
package quaveria.reader

internal class GetLatestCardErrorRef(private val receiver: TapNGoActivity): (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        TapNGoActivity.onSdkInitError(receiver, p1 as Throwable?)
    }
}
