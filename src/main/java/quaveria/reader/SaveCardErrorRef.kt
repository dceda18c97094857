/*
 * Forwards a failure to TapNGoActivity.onDbError; a value that is not a Throwable makes the cast
 * throw.
 */
package quaveria.reader

internal class SaveCardErrorRef(private val receiver: TapNGoActivity): (Any) -> Unit {
    override fun invoke(p1: Any) {
        TapNGoActivity.onDbError(receiver, p1 as Throwable)
    }
}
