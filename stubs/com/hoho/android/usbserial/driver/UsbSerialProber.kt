// Stand-in: usb-serial-for-android's UsbSerialProber, reduced to the members UsbSerialManager calls. Like the
// library's default prober it knows the adapter chips by vendor id (those of res/xml/device_filter.xml) and
// offers a driver for every such device on Android's UsbManager.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { it.vendorId in SERIAL_VENDORS }.map { UsbSerialDriver(it) }

    companion object {
        /** FTDI, Silicon Labs CP210x, Prolific PL2303, QinHeng CH340. */
        private val SERIAL_VENDORS = setOf(0x0403, 0x10C4, 0x067B, 0x1A86)

        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}
