/*
 * Turns an item-based key function into an index-based one by passing items[index] to it.
 */
package ua.jalvevex.heatmeters.ui

internal class LogKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
