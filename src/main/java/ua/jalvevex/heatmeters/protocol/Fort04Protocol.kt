/*
 * Decodes a heat meter's binary data: it builds two-byte commands, converts bytes to and from
 * ASCII nibble pairs, and decodes 3-byte floats and packed timestamps. parseTrmFile drives the
 * archive path. It reads the 34-byte footer only from a full-length dump, cuts the buffer into
 * 48-byte slots, and passes each slot to parseRecord48, which calls parseTimestamp and
 * decode51Float. It keeps only records with valid timestamps and sorts them by time. The mapping
 * functions then turn a record into DailyArchiveRecord or MeterReadings, deriving differences and
 * working hours. The object holds no mutable state.
 */
package ua.jalvevex.heatmeters.protocol

import java.time.DateTimeException
import java.time.LocalDate
import java.util.Locale
import kotlin.math.pow

/**
 * FORT-E04 Binary Protocol Utility
 * Handles nibble-based encoding, 51-Float format, timestamp decoding, and record parsing.
 */
object Fort04Protocol {

    const val PREFIX_CMD: Byte = 0x14
    const val CMD_READ_RAM: Byte = 0x01
    const val CMD_WRITE_RAM: Byte = 0x02
    const val CMD_READ_ROM: Byte = 0x03
    const val CMD_WRITE_ROM: Byte = 0x04
    const val CMD_READ_INT: Byte = 0x05
    const val CMD_WRITE_INT: Byte = 0x06
    const val ACK_BYTE: Byte = 0x1A

    // Sector memory sizes
    const val TRM_BUFFER_SIZE = 57312
    const val FOOTER_SIZE_BYTES = 34
    const val TRM_FILE_SIZE = TRM_BUFFER_SIZE + FOOTER_SIZE_BYTES  /* 57346 */
    const val RECORD_SIZE_BYTES = 48
    const val TRM_TOTAL_RECORDS = TRM_BUFFER_SIZE / RECORD_SIZE_BYTES // 1194

    /**
     * Fields keep the decoded values even when isValid is false, and each formatter then returns
     * an empty string instead of printing them.
     */
    data class FortTimestamp(
        val year: Int,
        val month: Int,
        val day: Int,
        val hour: Int,
        val isValid: Boolean
    ) {
        fun getDateIso(): String {
            if (!isValid) return ""
            return "%04d-%02d-%02d".format(Locale.US, year, month, day)
        }

        fun getDateDisplay(): String {
            if (!isValid) return ""
            return "%02d.%02d.%04d".format(Locale.US, day, month, year)
        }

        fun getHourDisplay(): String {
            if (!isValid) return ""
            return "%02d:00".format(Locale.US, hour)
        }
    }

    /**
     * Fields follow the order of the twelve float slots read by parseRecord48. Because rawBytes is
     * an array, the generated equals and hashCode compare it by reference, not by content.
     */
    data class FortRecord(
        val timestamp: FortTimestamp,
        val energyQ: Double,
        val powerP: Double,
        val volumeG1: Double,
        val volumeG2: Double,
        val tempT1: Double,
        val tempT2: Double,
        val energyW1: Double,
        val energyQ1: Double,
        val volumeG3: Double,
        val pressureP1: Double,
        val pressureP2: Double,
        val errorHours: Double,
        val errorCode: Int,
        val rawBytes: ByteArray
    )

    /**
     * The three indices are little-endian 16-bit values read from footer offsets 20, 22 and 24.
     */
    data class FortMetadata(
        val serialNumber: String,
        val isDailyMode: Boolean,
        val currentBufferIndex: Int,
        val oldestIndex: Int,
        val newestIndex: Int,
        val rawFooter: ByteArray
    )

    /**
     * For example, buildCommand(CMD_READ_RAM) yields the two bytes 0x14 0x01.
     */
    fun buildCommand(cmd: Byte): ByteArray {
        return byteArrayOf(PREFIX_CMD, cmd)
    }

    /** Encodes a byte value (0..255) into two ASCII nibbles (characters '0'-'?'). */
    fun encodeNibbles(value: Int): ByteArray {
        // Masking keeps only the low 8 bits, so 0x1AB encodes like 0xAB: its nibbles 0xA and 0xB
        // become 0x3A and 0x3B (':' and ';'), because nibble values above 9 land past '9'.
        val v = value and 0xFF
        val highNibble = (v shr 4) and 0x0F
        val lowNibble = v and 0x0F
        return byteArrayOf(
            (highNibble + 0x30).toByte(),
            (lowNibble + 0x30).toByte()
        )
    }

    /** Decodes two ASCII nibbles ('0'-'?') into a byte value (0..255). */
    fun decodeNibbles(highChar: Byte, lowChar: Byte): Int {
        val h = highChar.toInt() and 0xFF
        val l = lowChar.toInt() and 0xFF
        // A character outside 0x30..0x3F throws instead of decoding to a wrong value; 0x3A, 0x3B
        // decodes back to 0xAB.
        if (h !in 0x30..0x3F || l !in 0x30..0x3F) {
            throw IllegalArgumentException("Invalid FORT nibble pair")
        }
        val highNibble = (h - 0x30) and 0x0F
        val lowNibble = (l - 0x30) and 0x0F
        return ((highNibble shl 4) or lowNibble) and 0xFF
    }

    /**
     * Returns null instead of throwing when either character is out of range, or when the trailing
     * byte is missing or is not ACK_BYTE. The range check also ensures toByte keeps each value
     * unchanged.
     */
    fun decodeReadResponse(highChar: Int, lowChar: Int, trailingAck: Int?): Int? {
        if (highChar !in 0x30..0x3F || lowChar !in 0x30..0x3F || trailingAck != ACK_BYTE.toInt()) {
            return null
        }
        return decodeNibbles(highChar.toByte(), lowChar.toByte())
    }

    /** Decodes the 3-byte "51-Float" format (15-bit mantissa, 7-bit exponent). */
    fun decode51Float(b0: Int, b1: Int, b2: Int): Double {
        // Only all three bytes zero mean 0.0; a zero mantissa with an exponent is an exact power
        // of two, the implied leading 1 alone.
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0x00) return 0.0
        // Worked example: bytes 0x41, 0x40, 0x00 give exponent 0x41 + 0x40 = 129 and mantissa
        // 0x4000 / 32768 = 0.5, so the value is (1 + 0.5) * 2^(129 - 129) = 1.5.
        val expByte = b0 and 0xFF
        var mantHighByte = b1 and 0xFF
        val mantLowByte = b2 and 0xFF

        // The mantissa sign bit only counts when the exponent byte's high bit is set
        if ((expByte and 0x80) == 0) {
            mantHighByte = mantHighByte and 0x7F
        }
        val exponent = ((expByte and 0x7F) + 0x40) and 0xFF

        val sign = if ((mantHighByte and 0x80) != 0) -1.0 else 1.0
        val mantHigh7 = mantHighByte and 0x7F
        val mantissaInt = (mantHigh7 shl 8) or mantLowByte
        // The 15-bit mantissa divided by 32768 lies in [0, 1), so every nonzero result is 1.x
        // times a power of two.
        val mantissaFrac = mantissaInt.toDouble() / 32768.0

        val exp = 2.0.pow((exponent - 129).toDouble())
        return (1.0 + mantissaFrac) * sign * exp
    }

    /** Decodes 3-byte bit-shifted timestamp (Year offset 2000, Month, Day, Hour). */
    fun parseTimestamp(b0: Int, b1: Int, b2: Int): FortTimestamp {
        val ub0 = b0 and 0xFF
        val ub1 = b1 and 0xFF
        val ub2 = b2 and 0xFF

        // Bits 2 to 5 of the first byte hold the month. Its two low bits are the top of the day,
        // and the next byte's top three bits complete it. Example: 0x19, 0x6E, 0x18 gives month 6,
        // day 8 | 3 = 11, hour 14, year 2024.
        val month = (ub0 shr 2) and 0x0F
        val day = ((ub0 shl 3) and 0x18) or ((ub1 shr 5) and 0x07)
        val hour = ub1 and 0x1F
        val year = ub2 + 2000

        // LocalDate.of throws for month 0, day 0 or days past the month's end, such as February
        // 30. The hour check matters because five bits allow values up to 31, and the third byte
        // allows years up to 2255.
        val isValid = try {
            LocalDate.of(year, month, day)
            hour in 0..23 && year in 2000..2099
        } catch (e: DateTimeException) {
            false
        }

        return FortTimestamp(year, month, day, hour, isValid)
    }

    /** Parses a single 48-byte TRM record into a typed [FortRecord] object. */
    fun parseRecord48(recordBytes: ByteArray, offset: Int = 0): FortRecord? {
        // The slot must hold all 48 bytes. Bytes 0 to 2 are the timestamp, bytes 3 to 38 are
        // twelve floats, and byte 45 is the error code.
        if (offset < 0 || offset > recordBytes.size - RECORD_SIZE_BYTES) return null

        val b0 = recordBytes[offset].toInt() and 0xFF
        val b1 = recordBytes[offset + 1].toInt() and 0xFF
        val b2 = recordBytes[offset + 2].toInt() and 0xFF
        val ts = parseTimestamp(b0, b1, b2)

        val values = DoubleArray(12)
        for (i in 0 until 12) {
            // The last slot, i = 11, starts at offset + 36 and ends at offset + 38.
            val idx = offset + 3 + i * 3
            val fb0 = recordBytes[idx].toInt() and 0xFF
            val fb1 = recordBytes[idx + 1].toInt() and 0xFF
            val fb2 = recordBytes[idx + 2].toInt() and 0xFF
            values[i] = decode51Float(fb0, fb1, fb2)
        }

        val errCode = recordBytes[offset + 45].toInt() and 0xFF
        // copyOfRange returns a new array, so the record does not share storage with the caller's
        // buffer.
        val rawCopy = recordBytes.copyOfRange(offset, offset + RECORD_SIZE_BYTES)

        return FortRecord(
            timestamp = ts,
            energyQ = values[0],
            powerP = values[1],
            volumeG1 = values[2],
            volumeG2 = values[3],
            tempT1 = values[4],
            tempT2 = values[5],
            energyW1 = values[6],
            energyQ1 = values[7],
            volumeG3 = values[8],
            pressureP1 = values[9],
            pressureP2 = values[10],
            errorHours = values[11],
            errorCode = errCode,
            rawBytes = rawCopy
        )
    }

    /** Decodes the trailing 34-byte footer indices and configuration. */
    fun parseFooter34(data: ByteArray, offset: Int = 0): FortMetadata? {
        if (offset < 0 || offset > data.size - FOOTER_SIZE_BYTES) return null

        // Little-endian: bytes 0x2A 0x01 give 0x012A, which is 298.
        val currentPtr = (data[offset + 20].toInt() and 0xFF) or ((data[offset + 21].toInt() and 0xFF) shl 8)
        val oldestIdx = (data[offset + 22].toInt() and 0xFF) or ((data[offset + 23].toInt() and 0xFF) shl 8)
        val newestIdx = (data[offset + 24].toInt() and 0xFF) or ((data[offset + 25].toInt() and 0xFF) shl 8)

        val modeByte = data[offset + 28].toInt() and 0xFF
        // Only the value 1 marks daily mode; any other byte gives false.
        val isDaily = modeByte == 1

        val serialBytes = data.copyOfRange(offset + 29, offset + FOOTER_SIZE_BYTES)
        // The serial number is the footer's last five bytes, with NUL and space characters trimmed
        // from both ends.
        val serialStr = String(serialBytes, Charsets.US_ASCII).trim('\u0000', ' ')

        return FortMetadata(
            serialNumber = serialStr,
            isDailyMode = isDaily,
            currentBufferIndex = currentPtr,
            oldestIndex = oldestIdx,
            newestIndex = newestIdx,
            rawFooter = data.copyOfRange(offset, offset + FOOTER_SIZE_BYTES)
        )
    }

    /** High-level parser for the entire TRM archive dump (57346 bytes). */
    fun parseTrmFile(fileBytes: ByteArray): Pair<FortMetadata?, List<FortRecord>> {
        val totalLen = fileBytes.size
        // Input shorter than one record yields no metadata and an empty list.
        if (totalLen < RECORD_SIZE_BYTES) return Pair(null, emptyList())

        var metadata: FortMetadata? = null
        val records = mutableListOf<FortRecord>()

        // The footer is read only from a dump of full size or more, so shorter dumps still return
        // records but with null metadata.
        if (totalLen >= TRM_FILE_SIZE) {
            metadata = parseFooter34(fileBytes, TRM_BUFFER_SIZE)
        }

        // For a full 57346-byte dump the remainder is 34, which gives 1194 whole records and
        // leaves the footer bytes out of the loop.
        val remainder = if (totalLen % RECORD_SIZE_BYTES != 0) totalLen % RECORD_SIZE_BYTES else 0
        val numRecords = (totalLen - remainder) / RECORD_SIZE_BYTES

        for (i in 0 until numRecords) {
            val recOffset = i * RECORD_SIZE_BYTES
            val rec = parseRecord48(fileBytes, recOffset)
            // Offsets here are always in range, so parseRecord48 never returns null. The filter
            // drops only records whose timestamps are invalid.
            if (rec != null && rec.timestamp.isValid) {
                records.add(rec)
            }
        }

        // The zero-padded key, such as 2024061114, makes string order match time order. sortBy is
        // stable, so records with equal timestamps keep their buffer order.
        records.sortBy { "%04d%02d%02d%02d".format(Locale.US, it.timestamp.year, it.timestamp.month, it.timestamp.day, it.timestamp.hour) }

        return Pair(metadata, records)
    }

    /** Maps a FortRecord into the app's standard [DailyArchiveRecord] format. */
    fun toDailyArchiveRecord(rec: FortRecord, archiveType: ArchiveType): DailyArchiveRecord {
        val ts = rec.timestamp
        // Hourly records get a date with an HH:00 suffix; every other archive type gets the ISO
        // date only.
        val dateStr = if (archiveType == ArchiveType.HOURLY) {
            "${ts.getDateIso()} ${ts.getHourDisplay()}"
        } else {
            ts.getDateIso()
        }

        // The per-day energy and mass fields are set to 0.0 here. Working hours are 24 minus the
        // error hours, so errorHours 2.0 gives 22.0, and this applies to hourly records too.
        return DailyArchiveRecord(
            date = dateStr,
            energyTotal = rec.energyQ,
            energyDay = 0.0,
            m1Total = rec.volumeG1,
            m2Total = rec.volumeG2,
            dm = rec.volumeG1 - rec.volumeG2,
            t1 = rec.tempT1,
            t2 = rec.tempT2,
            dt = rec.tempT1 - rec.tempT2,
            hoursWork = 24.0 - rec.errorHours,
            infoCode = rec.errorCode,
            recordType = if (archiveType == ArchiveType.HOURLY) "HOURLY" else "DAILY",
            m1Day = 0.0,
            m2Day = 0.0
        )
    }

    /** Maps a FortRecord into the app's standard [MeterReadings] immediate measurements format. */
    fun toMeterReadings(rec: FortRecord): MeterReadings {
        // Arguments are positional, so their order must match the MeterReadings constructor.
        // volumeG1 appears twice, and the last argument is formatted as dd.MM.yyyy HH:00.
        return MeterReadings(
            rec.energyQ,
            "Gcal",
            rec.volumeG1,
            rec.volumeG2,
            rec.volumeG1 - rec.volumeG2,
            rec.tempT1,
            rec.tempT2,
            rec.tempT1 - rec.tempT2,
            rec.volumeG1,
            rec.powerP,
            24.0 - rec.errorHours,
            rec.errorCode,
            rec.timestamp.getDateDisplay() + " " + rec.timestamp.getHourDisplay()
        )
    }
}
