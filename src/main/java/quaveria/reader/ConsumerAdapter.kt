package quaveria.reader

import s3.c_2

/**
 * Lets a Kotlin function be passed where a c_2<Any> is expected. Each accepted value goes straight
 * to the function.
 */
internal class ConsumerAdapter(private val function: (Any) -> Unit): c_2<Any> {
    override fun accept(value: Any) {
        function.invoke(value)
    }
}
