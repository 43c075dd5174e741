/*
 * Function object that ignores its argument and always returns null.
 */
package ua.jalvevex.heatmeters.ui

internal object NullItemLambda : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
