/*
 * Maps a list index to the key computed from that item.
 */
package ua.jalvevex.heatmeters.ui

class ItemKeyOf(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override operator fun invoke(p: Int) = key(items[p]) }
