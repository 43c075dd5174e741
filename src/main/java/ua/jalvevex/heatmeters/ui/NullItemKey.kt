/*
 * A key function that ignores its argument and always returns null.
 */
package ua.jalvevex.heatmeters.ui

object NullItemKey : (Any?) -> Nothing? { override fun invoke(p: Any?): Nothing? = null }
