package quaveria.reader

import io.reactivex.functions.Consumer

/**
 * Lets a Kotlin function be passed where a Consumer<Any> is expected. Each accepted value goes straight
 * to the function.
 */
internal class ConsumerAdapter(private val function: (Any) -> Unit): Consumer<Any> {
    override fun accept(value: Any) {
        function.invoke(value)
    }
}
