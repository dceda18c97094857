/*
 * Passes a save result to TapNGoActivity.onCardSaved; a value of any other type makes the cast
 * throw.
 */
package quaveria.reader

internal class SaveCardSuccessRef(private val receiver: TapNGoActivity): (Any) -> Unit {
    override fun invoke(p1: Any) {
        TapNGoActivity.onCardSaved(receiver, p1 as TapNGoActivity.SaveDBResponse)
    }
}
