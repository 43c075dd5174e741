/*
 * Maps any log item to null, giving every row the same content type.
 */
package ua.jalvevex.heatmeters.ui

internal object LogContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
