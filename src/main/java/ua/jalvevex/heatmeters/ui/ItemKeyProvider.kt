/*
 * Looks up items[index] and returns its key; out-of-range indexes throw.
 */
package ua.jalvevex.heatmeters.ui

class ItemKeyProvider<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
