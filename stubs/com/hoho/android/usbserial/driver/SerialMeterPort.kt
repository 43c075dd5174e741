// Stand-in: the adapter's serial port, the UsbSerialPort of the stand-in driver. A write hands the bytes to
// SerialMeter.answer at once and queues its answer; a read returns what is queued, or waits out its timeout and
// returns 0 when nothing is. Line settings are only kept; the meter answers at any speed.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

class SerialMeterPort : UsbSerialPort {
    private var isOpen = false
    private var dtr = false
    private var rts = false
    @Volatile
    private var queued = ByteArray(0)

    override fun open(connection: UsbDeviceConnection?) {
        if (isOpen) throw IOException("Already open")
        isOpen = true
    }

    /**
     * Closing twice passes; the library throws IOException.
     */
    override fun close() {
        isOpen = false
        queued = ByteArray(0)
    }

    override fun read(dest: ByteArray, timeout: Int): Int = read(dest, dest.size, timeout)

    override fun read(dest: ByteArray, length: Int, timeout: Int): Int {
        checkOpen()
        val pending = queued
        if (pending.isEmpty()) {
            // A timeout of 0 returns 0 at once; the library waits indefinitely.
            Thread.sleep(timeout.toLong())
            return 0
        }
        val n = minOf(length, pending.size)
        pending.copyInto(dest, 0, 0, n)
        queued = pending.copyOfRange(n, pending.size)
        return n
    }

    override fun write(src: ByteArray, timeout: Int) = write(src, src.size, timeout)

    override fun write(src: ByteArray, length: Int, timeout: Int) {
        checkOpen()
        queued += SerialMeter.answer(src.copyOf(length))
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) = checkOpen()

    override fun getDTR() = dtr

    override fun setDTR(value: Boolean) {
        dtr = value
    }

    override fun getRTS() = rts

    override fun setRTS(value: Boolean) {
        rts = value
    }

    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
        if (purgeReadBuffers) queued = ByteArray(0)
    }

    private fun checkOpen() {
        if (!isOpen) throw IOException("Port not open")
    }
}
