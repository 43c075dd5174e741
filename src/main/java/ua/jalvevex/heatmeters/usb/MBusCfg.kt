package ua.jalvevex.heatmeters.usb

/** Параметри: швидкість/парність. */
internal data class MBusCfg(val baud: Int, val parity: Int, val dtr: Boolean, val rts: Boolean, val desc: String)
