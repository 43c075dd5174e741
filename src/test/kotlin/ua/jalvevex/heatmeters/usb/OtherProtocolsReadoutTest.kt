/*
 * Drives the readout of the other meter families through the rig's read helper: IEC 62056-21,
 * MULTICAL 66 text commands, Ergomera, FORT-04 memory dumps, X-12 over Modbus RTU and the Sempal
 * text report. In each test, SerialMeter.answer maps every written command to a reply. The helpers
 * build the replies with the checksums the parsers check: the protocols' own XOR-0xA5 and CRC-16
 * routines, and a BCC computed inline. Tests that pass vendor id 0x1A86 read through the cable
 * adapter rather than the optical head. The asserts check the parsed result, the log lines and the
 * bytes kept in sourceEvidence.
 */
package ua.jalvevex.heatmeters.usb

import com.hoho.android.usbserial.driver.SerialMeter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ua.jalvevex.heatmeters.protocol.ErgomeraProtocol
import ua.jalvevex.heatmeters.protocol.Fort04Protocol
import ua.jalvevex.heatmeters.protocol.Iec62056Protocol
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.protocol.X12Protocol

@RunWith(RobolectricTestRunner::class)
class OtherProtocolsReadoutTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * Upper-case hex with two digits per byte, so that whole blocks can be searched for in the
     * evidence text.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    @Test
    fun iecReadoutEndsWhereTheBlankedDatasetParserThrows() {
        // The data block runs from STX to ETX, with the CRLF-separated data lines and the ! end
        // line in between.
        val dataset = "\u00020.0(00012345)\r\n6.8(0123.456*Gcal)\r\n!\r\n\u0003".toByteArray()
        // The BCC is the XOR of every byte after STX up to and including ETX; drop(1) skips the
        // STX.
        val block = dataset + bytes(dataset.drop(1).fold(0) { bcc, b -> bcc xor b.toInt() })
        SerialMeter.answer = { written ->
            when {
                written.contentEquals(Iec62056Protocol.buildSignon()) -> "/SKM5CE01\r\n".toByteArray()
                // The acknowledgement with option 050 selects data readout at baud character 5,
                // which mode C of IEC 62056-21 maps to 9600 baud.
                written.contentEquals("\u0006050\r\n".toByteArray()) -> block
                else -> ByteArray(0)
            }
        }

        val readout = attachAdapter().read(MeterFamily.IEC)

        // parseDataset's blanked Pattern.compile("") matches everywhere and has no group 1, so it throws on the
        // first match; the readout ends there, after the one try, with the data block kept in the evidence.
        assertFalse(readout.result.success)
        assertEquals("Помилка під час зчитування: No group 1", readout.result.errorMessage)
        // The parser's exception ends the readout after the first try, with no retry at another
        // setting.
        assertEquals(1, readout.log.count { "Спроба зв'язку" in it })
        assertTrue(readout.log.any { "ідентифікація /SKM5CE01, швидкість 9600" in it })
        assertTrue(readout.result.sourceEvidence!!.contains(hex(block)))
    }

    @Test
    fun multical66ReadoutUsesItsNativeCommands() {
        // Each command is matched as exact text, and any other command gets an empty reply.
        SerialMeter.answer = { written ->
            when (String(written)) {
                "/#2\r\n" -> "0005123456\r\n"
                "/#1\r\n" -> "0001234567 0012345 0043210 8540 6015 0 0150 0123 0\r\n"
                "/#6\r\n" -> "0261211 12345 2345 2300 0 0 0 0 8500 0 6000 0\r\n0261212 10000 2000 1900 0 0 0 0 8400 0 5900 0\r\n"
                else -> ""
            }.toByteArray()
        }

        // depth is 5, but the /#6 reply holds only two days, so two records come back.
        val readout = attachAdapter().read(MeterFamily.MC66, depth = 5)

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("5123456", result.serialNumber)
        // The first field of the /#1 reply, 0001234567, read with two decimals, gives 12345.67.
        assertEquals(12345.67, result.readings.energyTotal, 1e-9)
        // The /#6 reply lists 0261211 before 0261212, yet the records come out newest first.
        assertEquals(listOf("2026-12-12", "2026-12-11"), result.archiveRecords.map { it.date })
        assertEquals(listOf(12345.67, 12335.67), result.archiveRecords.map { it.energyTotal })
        assertEquals(2, readout.stream.size)
    }

    /** A 96-byte archive block of 2026-12-[day]: Q1, M1, t1, t2 and 24 hours, closed by its XOR-0xA5 byte. */
    private fun ergomeraBlock(day: Int, q1: Float, m1: Float): ByteArray {
        // Little-endian layout: day, month and year (26) at bytes 3 to 5, Q1 at 6, M1 at 22, t1 at
        // 30, t2 at 34, and operating hours as an Int at 38.
        val block = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN)
            .put(3, day.toByte()).put(4, 12).put(5, 26)
            .putFloat(6, q1).putFloat(22, m1).putFloat(30, 70.5f).putFloat(34, 50.5f).putInt(38, 24).array()
        // The check byte covers bytes 0 to 94 and is stored in the last byte.
        block[95] = ErgomeraProtocol.calculateXorA5(block, 95).toByte()
        return block
    }

    @Test
    fun ergomeraReadoutFollowsWakeSettingsCurrentArchiveClose() {
        // The settings reply is 257 bytes, with its XOR-0xA5 check byte at index 256.
        val settings = ByteArray(257).also { it[0] = 42; it[23] = 3; it[252] = 2 }
        settings[256] = ErgomeraProtocol.calculateXorA5(settings, 256).toByte()
        // A block whose day and month bytes are 0xFF closes the archive; reading stops there
        // instead of asking for more.
        val end = ByteArray(96).also { it[3] = -1; it[4] = -1 }
        end[95] = ErgomeraProtocol.calculateXorA5(end, 95).toByte()
        val archive = listOf(ergomeraBlock(11, 100.5f, 30f), ergomeraBlock(12, 101.75f, 32f), end)
        // The position of the next archive block to hand out; the first archive request resets it
        // to 1.
        var next = 0
        SerialMeter.answer = { written ->
            val command = String(written)
            when {
                // EMS gets the settings, EMC the current block, EM with a start argument the first
                // archive block, and a bare EM each block after it.
                command == "EMS !125a0042\r" -> settings
                command == "EMC !125a0042\r" -> ergomeraBlock(13, 102f, 33f)
                command.startsWith("EM  !125a0042 0 ") -> archive[0].also { next = 1 }
                command == "EM  !125a0042\r" -> archive[next++]
                else -> ByteArray(0)
            }
        }

        // The meterSerial 42 is given explicitly to this family's readout.
        val readout = attachAdapter(0x1A86).read(MeterFamily.ERGOMERA, depth = 5, meterSerial = "42")

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("42", result.serialNumber)
        // The total energy comes from the EMC current block, Q1 = 102.
        assertEquals(102.0, result.readings.energyTotal, 1e-6)
        assertEquals(listOf("2026-12-12", "2026-12-11"), result.archiveRecords.map { it.date })
        // 101.75 − 100.5 = 1.25, the difference between the Q1 of the 12th and the 11th.
        assertEquals(1.25, result.archiveRecords.first().energyDay, 1e-6)
        // The closing EMZ command is sent and kept in the evidence even though the fake meter
        // gives it no reply.
        assertTrue(result.sourceEvidence!!.contains(hex("EMZ !125a0042\r".toByteArray())))
    }

    /** A 48-byte TRM record of 2026-12-[day] 00h: energy Q, volume G1, t1 70, t2 48 as 51-floats ((1 + m/32768) * 2^e). */
    private fun fortRecord(day: Int, energyMantissa: Int) = ByteArray(48).also {
        // Date bits: byte 0 holds the month shifted left by 2 plus the day's high bits, byte 1 the
        // day's low 3 bits at the top, and byte 2 the year. For the 12th, that gives 49 and 128.
        bytes((12 shl 2) or (day shr 3), (day and 7) shl 5, 26).copyInto(it, 0)
        // With m = 0x0000, 0x47 gives 64.0 (asserted for the 11th), so it stands for 2^6; 0x6000
        // adds 24576/32768 = 0.75, giving 1.75 × 64 = 112.
        bytes(0x47, energyMantissa shr 8, energyMantissa).copyInto(it, 3)
        bytes(0x4B, 0x40, 0x00).copyInto(it, 9)
        // 0x47 0x0C00 gives 64 × (1 + 3072/32768) = 70 for t1, and the next value, 0x46 0x4000,
        // gives 32 × 1.5 = 48 for t2, so dt is 22.
        bytes(0x47, 0x0C, 0x00).copyInto(it, 15)
        bytes(0x46, 0x40, 0x00).copyInto(it, 18)
    }

    @Test
    fun fort04ReadoutDumpsAndParsesTheTrmFile() {
        val image = ByteArray(Fort04Protocol.TRM_FILE_SIZE)
        fortRecord(11, 0x0000).copyInto(image, 0)
        fortRecord(12, 0x6000).copyInto(image, 48)
        // The serial text 12345 sits at offset 29 past the buffer, after a byte of 1 at offset 28.
        image[Fort04Protocol.TRM_BUFFER_SIZE + 28] = 1
        "12345".toByteArray().copyInto(image, Fort04Protocol.TRM_BUFFER_SIZE + 29)
        // A read request carries the nibble-coded address high byte at 2–3, low byte at 4–5 and
        // the count at 6–7. Each byte of the image is answered as its two nibble bytes followed by
        // ACK.
        SerialMeter.answer = { written ->
            val address = (Fort04Protocol.decodeNibbles(written[2], written[3]) shl 8) or Fort04Protocol.decodeNibbles(written[4], written[5])
            val count = Fort04Protocol.decodeNibbles(written[6], written[7])
            (0 until count).fold(ByteArray(0)) { acc, i -> acc + Fort04Protocol.encodeNibbles(image[address + i].toInt()) + Fort04Protocol.ACK_BYTE }
        }

        val readout = attachAdapter(0x1A86).read(MeterFamily.FORT04)

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("12345", result.serialNumber)
        assertEquals(112.0, result.readings.energyTotal, 1e-9)
        assertEquals(22.0, result.readings.dt, 1e-9)
        assertEquals(listOf("2026-12-12", "2026-12-11"), result.archiveRecords.map { it.date })
        // archiveRecords[1] is the 11th, whose mantissa 0 leaves exactly 2^6.
        assertEquals(64.0, result.archiveRecords[1].energyTotal, 1e-9)
        assertTrue(readout.log.first { "Спроба" in it }.startsWith("ФОРТ: Спроба зв'язку 9600 8N1 (DTR=true, RTS=true)"))
    }

    @Test
    fun fort04MeterThatNeverAnswersEndsWithTheFragmentsMessage() {
        SerialMeter.answer = { ByteArray(0) }

        val readout = attachAdapter(0x1A86).read(MeterFamily.FORT04)

        assertEquals("Лічильник ФОРТ-04 / ТЭРМ-02 не відповів на запити по RS-232 (9600 8N1)", readout.result.errorMessage)
        // Two tries are logged, both for the 9600 8N1 setting named in the message.
        assertEquals(2, readout.log.count { "Спроба зв'язку" in it })
    }

    /** A Modbus RTU answer of slave 1 to FC 03: byte count, data and the CRC, low byte first. */
    private fun modbus(data: ByteArray): ByteArray {
        val frame = bytes(1, 3, data.size) + data
        // The CRC covers the slave id, function code, byte count and data.
        val crc = X12Protocol.calculateCRC16(frame, frame.size)
        // bytes() keeps the low byte of each Int, so this appends the CRC low byte first and then
        // the high byte.
        return frame + bytes(crc, crc shr 8)
    }

    @Test
    fun x12ReadoutReadsInfoCurrentAndAccumulatedRegisters() {
        // Big-endian, as ByteBuffer uses by default: 12 bytes, that is six registers, with the
        // serial 12345678 as the Int at offset 8.
        val info = ByteBuffer.allocate(12).putShort(0x1800).putShort(123).putInt(777).putInt(12345678).array()
        // 54 registers: t1 70.5 at 0 and t2 50.5 at 4 (dt 20.0), flow 1.25 at 56, and 15.5 at 84.
        val current = ByteBuffer.allocate(108).putFloat(0, 70.5f).putFloat(4, 50.5f).putFloat(56, 1.25f).putFloat(84, 15.5f).array()
        // 84 registers of Longs: 123_456_000 at 24 gives energy 123.456, and (500_000_000 −
        // 400_000_000) read the same way gives dm 100.0.
        val accumulated = ByteBuffer.allocate(168).putLong(24, 123_456_000L).putLong(120, 500_000_000L).putLong(128, 400_000_000L).array()
        SerialMeter.answer = { written ->
            when {
                // Only the three exact requests are answered: registers 0, 100 and 400, for 6, 54
                // and 84 registers.
                written.contentEquals(X12Protocol.buildReadHoldingRegisters(1, 0x0000, 6)) -> modbus(info)
                written.contentEquals(X12Protocol.buildReadHoldingRegisters(1, 0x0064, 54)) -> modbus(current)
                written.contentEquals(X12Protocol.buildReadHoldingRegisters(1, 0x0190, 84)) -> modbus(accumulated)
                else -> ByteArray(0)
            }
        }

        val readout = attachAdapter(0x1A86).read(MeterFamily.X12)

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("12345678", result.serialNumber)
        assertEquals(123.456, result.readings.energyTotal, 1e-9)
        assertEquals(100.0, result.readings.dm, 1e-9)
        assertEquals(20.0, result.readings.dt, 1e-9)
        assertEquals(1.25, result.readings.flowRate, 1e-9)
        // X-12 gives no archive records here.
        assertTrue(result.archiveRecords.isEmpty())
        assertTrue(readout.log.contains("Х-12: Спроба зв'язку 9600 8N2 (2 стоп-біти) (DTR=1, RTS=1)..."))
    }

    @Test
    fun sempalReadoutParsesTheTextReport() {
        // The text is sent with CRLF line ends and encoded in IBM866, so the parser has to decode
        // that code page to read the Cyrillic header.
        val report = """
            СВТУ-10М N 123456
            SVTU-10M SN 123456
            Отчет: Добовий
            Дата      Q(Гкал)  V1(м3)  V2(м3)  M1(т)   M2(т)   T1      T2      DT      Q1      Q2      Q3      Часов
            2025-04-05 0.9500  74.900  74.100  24.500  24.100  40.100  27.500  12.600  0.9500  0      0      24
            2025-04-06 0.9536  74.974  74.192  24.559  24.128  40.120  27.528  12.592  0.9536  0      0      24
            ИТОГО 1.9036 149.874 148.292 49.059 48.228
        """.trimIndent().replace("\n", "\r\n").toByteArray(Charset.forName("IBM866"))
        // Only CR R CR gets the report; every other input gets the CR LF > prompt.
        SerialMeter.answer = { written -> if (written.contentEquals(bytes(0x0D, 'R'.code, 0x0D))) report else bytes(0x0D, 0x0A, '>'.code) }

        val readout = attachAdapter(0x1A86).read(MeterFamily.SEMPAL)

        val result = readout.result
        assertTrue(result.errorMessage, result.success)
        assertEquals("123456", result.serialNumber)
        assertEquals("СВТУ-10М", result.model)
        // The total energy is the Q of the ИТОГО line, 1.9036 = 0.9500 + 0.9536.
        assertEquals(1.9036, result.readings.energyTotal, 1e-9)
        // The report lists the 5th before the 6th, yet the records come out newest first.
        assertEquals(listOf("2025-04-06", "2025-04-05"), result.archiveRecords.map { it.date })
        assertEquals(24.0, result.archiveRecords.first().hoursWork, 1e-9)
        assertEquals(2, readout.stream.size)
    }
}
