/*
 * Turns an item-based content-type function into an index-based one by looking up items[index], so
 * an out-of-range index throws.
 */
package ua.jalvevex.heatmeters.ui

internal class LogContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
