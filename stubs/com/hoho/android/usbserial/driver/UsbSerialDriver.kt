// Stand-in: usb-serial-for-android's UsbSerialDriver, reduced to the members UsbSerialManager calls. Its one
// port is a SerialMeterPort, whose far end is the SerialMeter.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(SerialMeterPort())
}
