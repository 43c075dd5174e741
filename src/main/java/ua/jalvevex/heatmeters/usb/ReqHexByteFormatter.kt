/*
 * Formats one byte as two uppercase hex digits, e.g. 26 gives 1A.
 */
package ua.jalvevex.heatmeters.usb

internal object ReqHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte) = "%02X".format(it)
}
