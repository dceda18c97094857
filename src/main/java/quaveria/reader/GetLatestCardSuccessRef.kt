package quaveria.reader

/**
 * Success callback for fetching the latest card. The value passed in is discarded.
 */
internal class GetLatestCardSuccessRef(private val receiver: TapNGoActivity) : (Any) -> Unit {
    override fun invoke(p1: Any) {
        // The returned card data needs no further handling.
	}
}
