/*
 * Content-type function that ignores the item and always returns null.
 */
package ua.jalvevex.heatmeters.ui

object ReaderLogNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) : Nothing? {
        return null
    }
}
