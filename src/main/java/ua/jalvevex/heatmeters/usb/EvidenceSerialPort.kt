/*
 * Wraps a serial port so that reads, writes, configuration, DTR/RTS changes, purges and close are
 * recorded in the shared evidence log and then passed to the wrapped port. The overloads without a
 * length forward to their length-taking versions, so each direction is logged in one place. Errors
 * are logged and then rethrown unchanged.
 */
package ua.jalvevex.heatmeters.usb

import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Тонкий прокси-[UsbSerialPort], оборачивающий реальный драйверный порт и
 * записывающий в [evidence] принятые и отправляемые байты, команды и ошибки;
 * всё остальное делегируется без изменений.
 */
class EvidenceSerialPort(
    private val port: UsbSerialPort,
    private val evidence: WireEvidence,
) : UsbSerialPort by port {

    /**
     * Using dest.size as the length makes the whole buffer the read limit.
     */
    override fun read(dest: ByteArray, timeoutMillis: Int): Int = read(dest, dest.size, timeoutMillis)

    override fun read(dest: ByteArray, length: Int, timeoutMillis: Int): Int = try {
        val n = port.read(dest, length, timeoutMillis)
        // Only the n bytes actually read are copied, so older buffer contents are not logged. A
        // read of 5 bytes into a 64-byte buffer logs 5 bytes. A result of zero is logged as a
        // timeout.
        if (n > 0) evidence.bytes("RX", dest.copyOf(n))
        else evidence.event("READ_TIMEOUT", mapOf("timeoutMs" to timeoutMillis))
        n
    } catch (t: Exception) {
        evidence.event("READ_ERROR", mapOf("message" to t.message))
        throw t
    }

    override fun write(src: ByteArray, timeoutMillis: Int) {
        write(src, src.size, timeoutMillis)
    }

    override fun write(src: ByteArray, length: Int, timeoutMillis: Int) {
        // The bytes are logged before the write, so they stay in the log even if the write throws.
        evidence.bytes("TX_ATTEMPT", src.copyOf(length))
        try {
            port.write(src, length, timeoutMillis)
            evidence.event("TX_DONE")
        } catch (t: Exception) {
            evidence.event("WRITE_ERROR", mapOf("message" to t.message))
            throw t
        }
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // CONFIG is logged only after the port accepts the settings.
        port.setParameters(baudRate, dataBits, stopBits, parity)
        evidence.event(
            "CONFIG",
            mapOf("baud" to baudRate, "dataBits" to dataBits, "stopBits" to stopBits, "parity" to parity),
        )
    }

    override fun setDTR(value: Boolean) {
        // This sets the wrapped port's property, not this override, so the call does not recurse.
        port.dtr = value
        evidence.event("DTR", mapOf("value" to value))
    }

    override fun setRTS(value: Boolean) {
        port.rts = value
        evidence.event("RTS", mapOf("value" to value))
    }

    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
        // PURGE is logged before the call, so it appears even if the purge throws.
        evidence.event("PURGE", mapOf("tx" to purgeWriteBuffers, "rx" to purgeReadBuffers))
        port.purgeHwBuffers(purgeWriteBuffers, purgeReadBuffers)
    }

    override fun close() {
        try {
            port.close()
        } finally {
            evidence.event("PORT_CLOSE")
        }
    }
}
