package ua.jalvevex.heatmeters.usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.LiveStreamItem
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.protocol.ReadoutResult

/** What one readout gave: the result, its log lines and the streamed archive items. */
class Readout(val result: ReadoutResult, val log: List<String>, val stream: List<LiveStreamItem>)

/** A serial adapter: FTDI (0x0403) is an optical head, CH340 (0x1A86) a cable. */
fun serialAdapter(vendorId: Int = 0x0403): UsbDevice =
    UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x6001, 0, 0, 0, "FTDI", "USB Serial", "1.0", arrayOf(), "A1", false, false, false, false, false)
        .build(IUsbSerialReader.Default())

/** Puts a serial adapter on Robolectric's UsbManager, permission granted. */
fun attachAdapter(vendorId: Int = 0x0403): UsbSerialManager {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The true marks this device as already permitted in Robolectric's UsbManager.
     */
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(serialAdapter(vendorId), true)
    return UsbSerialManager(app)
}

/**
 * Blocks until the readout finishes; log lines and stream items are kept in the order their
 * callbacks deliver them.
 */
fun UsbSerialManager.read(family: MeterFamily, config: SerialConfig = SerialConfig.AUTO, depth: Int = 3, meterSerial: String = "", archiveType: ArchiveType = ArchiveType.DAILY): Readout {
    val log = mutableListOf<String>()
    val stream = mutableListOf<LiveStreamItem>()
    // The eighth argument gets an empty lambda, so whatever that callback reports is dropped.
    val result = runBlocking { performReadout(config, family, meterSerial, archiveType, depth, { log += it }, { stream += it }, {}) }
    return Readout(result, log, stream)
}
