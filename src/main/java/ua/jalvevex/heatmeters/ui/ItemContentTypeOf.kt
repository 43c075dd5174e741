/*
 * Maps a list index to its item's content type through the given function.
 */
package ua.jalvevex.heatmeters.ui

class ItemContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override operator fun invoke(p: Int) = contentType(items[p]) }
