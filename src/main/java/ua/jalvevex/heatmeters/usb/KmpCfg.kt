/*
 * Holds one serial setting: baud, stop bits, DTR/RTS states and a label.
 */
package ua.jalvevex.heatmeters.usb

internal data class KmpCfg(
    val baud: Int,
    val stopBits: Int,
    val dtr: Boolean,
    val rts: Boolean,
    val desc: String
)
