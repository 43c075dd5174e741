/*
 * Maps a list index to the key the function derives from that item.
 */
package ua.jalvevex.heatmeters.ui

internal class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
