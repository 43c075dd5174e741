/*
 * Drives UsbSerialManager.performReadout, through the rig's read helper, against a fake meter.
 * SerialMeter.answer receives each written request and returns the bytes the adapter then reads.
 * The KMP tests decode the request frame and answer by command id, reading register ids and record
 * indexes with word. The M-Bus test matches whole frames. The cases cover the KMP current values
 * and day logger, a stop requested in the middle of the logger batches, the M-Bus FCB toggle for a
 * second page of storages, and a meter that never answers. Each test sets the shared
 * SerialMeter.answer before it attaches the adapter and reads.
 */
package ua.jalvevex.heatmeters.usb

import com.hoho.android.usbserial.driver.SerialMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ua.jalvevex.heatmeters.protocol.KmpProtocol
import ua.jalvevex.heatmeters.protocol.MBusProtocol
import ua.jalvevex.heatmeters.protocol.MeterFamily

@RunWith(RobolectricTestRunner::class)
class KmpMBusReadoutTest {

    /**
     * Each Int keeps only its low byte, so values such as 0xE5 or rid shr 8 fit without casts.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** A KMP answer: the request frame format, with the meter's start byte 0x40. */
    private fun kmpAnswer(cid: Int, data: ByteArray) = KmpProtocol.buildFrame(0x3F, cid, data).also { it[0] = 0x40 }

    /** Register id, unit, 4-byte mantissa and the sign/exponent byte (0x40 marks a negative exponent). */
    private fun kmpValues(rid: Int, unit: Int, exp: Int, vararg mantissas: Int) =
        bytes(rid shr 8, rid, unit, 4, if (exp < 0) 0x40 or -exp else exp) +
            mantissas.flatMap { m -> listOf(m shr 24, m shr 16, m shr 8, m).map { it.toByte() } }.toByteArray()

    /** The big-endian 16-bit number at [at]: a register id or a logger record index in a request. */
    private fun word(data: ByteArray, at: Int) = ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)

    @Test
    fun kmpReadoutGivesSerialCurrentValuesAndTheDayLogger() {
        // Current registers: 60 gives 123456 × 10^-3 = 123.456 energy, and 72 gives 54321 × 10^-2
        // = 543.21 for M1. Registers 86 and 87 give 70.5 and 50.2, so dt is 20.3.
        val current = mapOf(60 to kmpValues(60, 12, -3, 123456), 72 to kmpValues(72, 44, -2, 54321), 86 to kmpValues(86, 37, -1, 705), 87 to kmpValues(87, 37, -1, 502))
        // Two logged values per register, newest first. The 1003 values line up with the asserted
        // dates 2026-12-12 and 2026-12-11. The day energy of the newest record is 123.456 −
        // 121.000 = 2.456.
        val logged = mapOf(1003 to kmpValues(1003, 48, 0, 261212, 261211), 60 to kmpValues(60, 12, -3, 123456, 121000),
            72 to kmpValues(72, 44, -2, 54321, 53000), 73 to kmpValues(73, 44, -2, 50000, 49000),
            86 to kmpValues(86, 37, -1, 705, 700), 87 to kmpValues(87, 37, -1, 502, 500))
        SerialMeter.answer = { written ->
            val request = KmpProtocol.decodeFrame(written).first!!
            when (request.cid) {
                // 0x004F350F = 79·65536 + 53·256 + 15 = 5190927, the serial asserted below.
                KmpProtocol.CID_READ_SERIAL -> kmpAnswer(2, bytes(0x00, 0x4F, 0x35, 0x0F))
                // data[0] is the register count, followed by one big-endian id per register. Known
                // ids have their values concatenated into one answer, and unknown ids are skipped.
                KmpProtocol.CID_READ_CURRENT -> kmpAnswer(16, (0 until request.data[0]).mapNotNull {
                    current[word(request.data, 1 + 2 * it)]
                }.fold(ByteArray(0)) { acc, b -> acc + b })
                // The first word of the request is the register id. An unknown register gets an
                // empty reply, which the readout sees as no answer.
                KmpProtocol.CID_READ_HIST_DAY -> logged[word(request.data, 0)]
                    ?.let { kmpAnswer(102, it) } ?: ByteArray(0)
                else -> ByteArray(0)
            }
        }

        // depth = 2 asks for two day records, matching the two values each logged register holds.
        val readout = attachAdapter().read(MeterFamily.KMP, depth = 2)

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("5190927", result.serialNumber)
        assertEquals(123.456, result.readings.energyTotal, 1e-9)
        assertEquals(543.21, result.readings.m1Total, 1e-9)
        assertEquals(20.3, result.readings.dt, 1e-9)
        assertEquals(listOf("2026-12-12", "2026-12-11"), result.archiveRecords.map { it.date })
        assertEquals(2.456, result.archiveRecords.first().energyDay, 1e-9)
        // The stream gets one item for each archive record.
        assertEquals(2, readout.stream.size)
        assertTrue(readout.log.first { "Спроба" in it }.contains("MULTICAL KMP: Спроба зв'язку 1200 8N2 (DTR=1, RTS=1)..."))
        // The evidence keeps the port-closing step as well as the exchanges.
        assertTrue(result.sourceEvidence!!.contains("\"PORT_CLOSE\""))
    }

    @Test
    fun kmpDayLoggerGivesEachDayItsHoursAndAStopInsideABatchKeepsOnlyTheWholeBatches() {
        // The answer lambda must reach the manager to call requestStop, but the manager is only
        // built after the lambda is set.
        lateinit var manager: UsbSerialManager
        // Day k back from 2026-12-12: E1 121.0 - k MWh, M1/M2/t1/t2 fixed, 24 more operating hours a day.
        val values = mapOf<Int, (Int) -> Int>(1003 to { 261212 - it }, 60 to { 121000 - 1000 * it }, 72 to { 53000 }, 73 to { 49000 },
            86 to { 700 }, 87 to { 500 }, 1004 to { 40000 - 24 * it })
        SerialMeter.answer = { written ->
            val request = KmpProtocol.decodeFrame(written).first!!
            when (request.cid) {
                KmpProtocol.CID_READ_SERIAL -> kmpAnswer(2, bytes(0x00, 0x4F, 0x35, 0x0F))
                KmpProtocol.CID_READ_CURRENT -> kmpAnswer(16, kmpValues(60, 12, -3, 121000))
                KmpProtocol.CID_READ_HIST_DAY -> {
                    val rid = word(request.data, 0)
                    // The request's third and fourth bytes give the first record index, and
                    // data[4] gives how many records to return from there.
                    val start = word(request.data, 2)
                    // The stop is raised while the batch of register 72 that starts at record 10
                    // is being served, so the readout has already asked for that batch.
                    if (rid == 72 && start == 10) manager.requestStop()
                    // Values below register 1000 go out with exponent −3 (121000 gives 121.0), and
                    // registers 1003 and 1004 with exponent 0. Each record is start + i days back.
                    kmpAnswer(102, kmpValues(rid, 44, if (rid < 1000) -3 else 0, *IntArray(request.data[4].toInt()) { values.getValue(rid)(start + it) }))
                }
                else -> ByteArray(0)
            }
        }
        manager = attachAdapter()

        // Twelve days are asked for, but the stop cuts the logger short.
        val readout = manager.read(MeterFamily.KMP, depth = 12)

        val records = readout.result.archiveRecords
        assertTrue(readout.result.errorMessage, readout.result.success)
        // Only records 0 to 9 survive (12 December down to 3 December); the batch from record 10
        // on is dropped.
        assertEquals((12 downTo 3).map { "2026-12-%02d".format(it) }, records.map { it.date })
        // 1004 drops by 24 a day, so each kept day gets 24 hours, except 3 December, whose older
        // neighbour (record 10) lay in the dropped batch and which gets 0.0.
        assertEquals(List(9) { 24.0 } + 0.0, records.map { it.hoursWork })
        // Register 72 is always 53000 with exponent −3, so 53.0.
        assertTrue(records.all { it.m1Total == 53.0 })
    }

    /** A long RSP_UD frame: C=08, A=01, CI=72, the 12-byte header (ID 12345678 as BCD, low byte first), then the records. */
    private fun rspUd(vararg records: Int): ByteArray {
        val body = bytes(0x08, 0x01, 0x72, 0x78, 0x56, 0x34, 0x12, 0x2C, 0x2D, 0x01, 0x04, 0x01, 0x00, 0x00, 0x00) + bytes(*records)
        // A long frame, laid out as 68 L L 68 body CS 16, where CS is the body's byte sum mod 256.
        return bytes(0x68, body.size, body.size, 0x68) + body + bytes(body.sum() and 0xFF, 0x16)
    }

    /** Date type G of 2026-12-[day]: day and the year's low bits, month and the year's high bits. */
    private fun dateG(day: Int) = intArrayOf(day or ((26 and 7) shl 5), 12 or ((26 shr 3) shl 4))

    @Test
    fun mbusReadoutTogglesFcbForMoreArchive() {
        // Energy in kWh (VIF 06), volume in litres (VIF 13), t1/t2 in °C (VIF 5B/5F), storages 1 and 2 with dates (VIF 6C).
        val first = rspUd(0x04, 0x06, 0x6E, 0x2D, 0x00, 0x00, 0x04, 0x13, 0x3A, 0xE2, 0x01, 0x00, 0x02, 0x5B, 70, 0, 0x02, 0x5F, 50, 0,
            0x42, 0x6C, *dateG(11), 0x44, 0x06, 0x6E, 0x2D, 0x00, 0x00, 0x82, 0x01, 0x6C, *dateG(10), 0x84, 0x01, 0x06, 0x00, 0x2D, 0x00, 0x00)
        // The second page repeats storage 1 and storage 2, now dated 9 and 8 December.
        val second = rspUd(0x42, 0x6C, *dateG(9), 0x44, 0x06, 0x00, 0x2C, 0x00, 0x00, 0x82, 0x01, 0x6C, *dateG(8), 0x84, 0x01, 0x06, 0x00, 0x2B, 0x00, 0x00)
        // REQ_UD2 to address 254 with FCB clear gets the first page and with FCB set the second;
        // every other request gets the single E5 acknowledgement.
        SerialMeter.answer = { written ->
            when {
                written.contentEquals(MBusProtocol.buildReqUd2(254, false)) -> first
                written.contentEquals(MBusProtocol.buildReqUd2(254, true)) -> second
                else -> bytes(0xE5)
            }
        }

        // The default depth of 3 caps the result's archive at three records.
        val readout = attachAdapter().read(MeterFamily.MBUS)

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("12345678", result.serialNumber)
        // 0x2D6E = 11630 kWh, which is 10.0 Gcal at 1163 kWh per Gcal. 0x01E23A = 123450 L gives
        // 123.45 m3, and 70 − 50 gives dt 20.
        assertEquals(10.0, result.readings.energyTotal, 1e-9)
        assertEquals(123.45, result.readings.m1Total, 1e-9)
        assertEquals(20.0, result.readings.dt, 1e-9)
        assertEquals(listOf("2026-12-11", "2026-12-10", "2026-12-09"), result.archiveRecords.map { it.date })
        // The stream carries all four dated storages from both pages, while the result keeps only
        // the first three.
        assertEquals(listOf("2026-12-11", "2026-12-10", "2026-12-09", "2026-12-08"), readout.stream.map { it.date })
        assertTrue(readout.log.any { "REQ_UD2 (FCB=1)" in it })
    }

    @Test
    fun meterThatNeverAnswersFailsAfterEveryKmpConfig() {
        // Every request gets an empty reply, so each try ends in a read timeout.
        SerialMeter.answer = { ByteArray(0) }

        val readout = attachAdapter().read(MeterFamily.KMP)

        assertFalse(readout.result.success)
        assertEquals("Лічильник MULTICAL 601/602 не відповів на запити KMP (перевірено 1200 8N2, 1200 8N1)", readout.result.errorMessage)
        // Four tries are logged in all for the two configurations named in the message.
        assertEquals(4, readout.log.count { "Спроба зв'язку" in it })
        assertTrue(readout.result.sourceEvidence!!.contains("\"READ_TIMEOUT\""))
    }
}
