/*
 * Formats one byte as two uppercase hex digits, read as unsigned, so -1 gives "FF".
 */
package ua.jalvevex.heatmeters.usb

internal class CommandHexByte { fun run(b: Byte): CharSequence = "%02X".format(b.toInt() and 0xFF) }
