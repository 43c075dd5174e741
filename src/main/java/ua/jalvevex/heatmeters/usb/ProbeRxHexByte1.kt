package ua.jalvevex.heatmeters.usb

/**
 * Java's formatter prints a negative byte unsigned, so -1 becomes "FF".
 */
internal class ProbeRxHexByte1 { fun run(b: Byte): CharSequence = "%02X".format(b) }
