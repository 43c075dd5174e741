/*
 * Applies the given function to the string at an index, giving its content type.
 */
package ua.jalvevex.heatmeters.ui

class ReaderLogContentTypeOf(
    private val contentType: Any?.() -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
