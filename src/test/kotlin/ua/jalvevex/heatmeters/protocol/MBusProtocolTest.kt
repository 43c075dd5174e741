/*
 * Checks MBusProtocol on long frames built in the test from a fixed header and a list of data
 * records. longFrame adds the start, length, checksum and stop bytes around a body. One test
 * prefixes an ACK, then expects the frame to be found, the serial read, current values converted
 * and the storage-1 records turned into one daily archive entry. The other test breaks the
 * checksum or changes the CI field, and expects parseMBusWithArchive to report an error in the
 * third element.
 */
package ua.jalvevex.heatmeters.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class MBusProtocolTest {

    /** Wraps C, A, CI and the user data in a long frame: 68 L L 68 ... CS 16. */
    private fun longFrame(body: List<Int>): ByteArray {
        // The checksum is the sum of C, A, CI and the user data, modulo 256; L is the body length,
        // written twice.
        val cs = body.sum() and 0xFF
        return (listOf(0x68, body.size, body.size, 0x68) + body + listOf(cs, 0x16)).map { it.toByte() }.toByteArray()
    }

    /**
     * C, A and CI 0x72 come first, then the four ID bytes in little-endian BCD, which read as
     * 12345678, then the rest of the fixed header.
     */
    private val header = listOf(0x08, 0x01, 0x72, 0x78, 0x56, 0x34, 0x12, 0x2D, 0x2C, 0x01, 0x04, 0x00, 0x00, 0x00, 0x00)

    // Type G dates: 2026-12-12 and 2026-12-11.
    private val records = listOf(
        0x04, 0x06, 0x8B, 0x04, 0x00, 0x00,        // energy 1163 kWh = 1.0 Gcal
        0x04, 0x13, 0x3A, 0xE2, 0x01, 0x00,        // volume 123450 l = 123.45 m3
        0x02, 0x5B, 70, 0x00,                      // t1 70 °C
        0x02, 0x5F, 50, 0x00,                      // t2 50 °C
        0x02, 0x6C, 0x4C, 0x3C,                    // meter date
        0x42, 0x6C, 0x4B, 0x3C,                    // storage 1: date
        0x44, 0x06, 0xE8, 0x03, 0x00, 0x00,        // storage 1: 1000 kWh
        0x44, 0x13, 0x10, 0x27, 0x00, 0x00         // storage 1: volume 10000 l = 10 m3
    )

    @Test
    fun longFrameGivesReadingsSerialAndArchive() {
        val frame = longFrame(header + records)
        // An ACK before the frame is skipped.
        val raw = byteArrayOf(0xE5.toByte()) + frame
        val extracted = MBusProtocol.extractLongFrame(raw)
        assertNotNull(extracted)
        assertEquals("12345678", MBusProtocol.extractSerialNumber(extracted!!))

        // parseMBusWithArchive returns the readings, the archive list and an error text as a
        // triple, working from the raw bytes including the ACK.
        val (readings, archive, error) = MBusProtocol.parseMBusWithArchive(raw)
        assertNull(error)
        assertEquals(1.0, readings!!.energyTotal, 1e-9)
        assertEquals(123.45, readings.m1Total, 1e-9)
        // dt = 70 − 50 = 20.
        assertEquals(20.0, readings.dt, 1e-9)
        // Only the storage-1 records make up an archive entry; it takes its date from the
        // storage-1 date record.
        assertEquals(1, archive.size)
        assertEquals("2026-12-11", archive[0].date)
        // 1000 kWh gives 0.86 Gcal, consistent with the 1163 kWh = 1.0 Gcal line in the records.
        assertEquals(0.86, archive[0].energyTotal, 1e-9)
        assertEquals(10.0, archive[0].m1Total, 1e-9)
        assertEquals("DAILY", archive[0].recordType)
    }

    @Test
    fun badChecksumAndUnsupportedCiAreReported() {
        val frame = longFrame(header + records)
        // Bumping the checksum byte must give null readings, an empty archive and an error.
        frame[frame.size - 2] = (frame[frame.size - 2] + 1).toByte()
        val (readings, archive, error) = MBusProtocol.parseMBusWithArchive(frame)
        assertNull(readings)
        assertEquals(0, archive.size)
        assertNotNull(error)

        // Swaps the CI field for 0x76, keeps the rest of the header and leaves out the records;
        // parsing must report this as an error.
        val otherCi = longFrame(listOf(0x08, 0x01, 0x76) + header.drop(3))
        assertNotNull(MBusProtocol.parseMBusWithArchive(otherCi).third)
    }
}
