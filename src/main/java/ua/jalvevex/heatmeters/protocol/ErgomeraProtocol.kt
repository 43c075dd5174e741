/*
 * Builds the ASCII command frames sent to the heat meter and decodes its binary replies into
 * settings, archive records and user-facing readings. Every request carries the meter serial and
 * ends with a carriage return. Replies are checked by CRC8 or by a XOR checksum, and isFrameValid
 * reports which check matched so parseSettings can set the isV4 flag. That flag then picks the
 * archive block length, its check and its field layout in parseArchiveRecord, which reads
 * little-endian floats and counters through the read helpers. Parsed records become a
 * DailyArchiveRecord list with per-step deltas, or a single MeterReadings value.
 */
package ua.jalvevex.heatmeters.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.DateTimeException
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale

/**
 * Ergomera — запросы в ASCII (TSZ → EMS → EMC → EM → EMZ), ответы — бинарные блоки настроек и архивов.
 * Функции [convertToDailyArchiveRecords] и [buildReadingsFromRecord] формируют список/итоги для пользователя.
 */
object ErgomeraProtocol {

    /**
     * %04d pads the serial to at least four digits, so 42 gives "TSZ !0042\r", and larger serials
     * print in full. The other builders use the same padding after their fixed prefix.
     */
    fun buildWakeup(serial: Int): ByteArray =
        String.format(Locale.US, "TSZ !%04d\r", serial).toByteArray(Charsets.US_ASCII)

    fun buildReadSettings(serial: Int): ByteArray =
        String.format(Locale.US, "EMS !125a%04d\r", serial).toByteArray(Charsets.US_ASCII)

    fun buildReadCurrent(serial: Int): ByteArray =
        String.format(Locale.US, "EMC !125a%04d\r", serial).toByteArray(Charsets.US_ASCII)

    /**
     * For serial 42, DAILY and 5 March 2024, the result is "EM  !125a0042 0 05.03.24\r".
     */
    fun buildReadArchive(serial: Int, archiveType: ArchiveType, cal: Calendar): ByteArray {
        // The archive type is sent as one character: '0' for daily, '2' for hourly and '4' for
        // monthly.
        val code: Char = when (archiveType) {
            ArchiveType.DAILY -> '0'
            ArchiveType.HOURLY -> '2'
            ArchiveType.MONTHLY -> '4'
        }
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from zero, so the +1 turns March (2) into "03".
        val month = cal.get(Calendar.MONTH) + 1
        // Only the last two digits of the year are sent: 2024 becomes 24.
        val yr = cal.get(Calendar.YEAR) % 100
        return String.format(Locale.US, "EM  !125a%04d %c %02d.%02d.%02d\r", serial, code, day, month, yr)
            .toByteArray(Charsets.US_ASCII)
    }

    /**
     * This is the EM command without the archive type and date that buildReadArchive appends.
     */
    fun buildReadNext(serial: Int): ByteArray =
        String.format(Locale.US, "EM  !125a%04d\r", serial).toByteArray(Charsets.US_ASCII)

    fun buildClose(serial: Int): ByteArray =
        String.format(Locale.US, "EMZ !125a%04d\r", serial).toByteArray(Charsets.US_ASCII)

    /** CRC8 (полином 0x31, начальное значение 0xFF). */
    fun calculateCrc8(data: ByteArray, length: Int = data.size): Int {
        // The CRC runs MSB-first with no final XOR. A frame passes when the running value over all
        // its bytes, trailing check byte included, ends at zero.
        var crc = 0xFF
        // minOf stops an oversized length from reading past the array.
        for (i in 0 until minOf(length, data.size)) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                // The value is masked to 8 bits after each shift because it is held in an Int.
                crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x31) and 0xFF else (crc shl 1) and 0xFF
            }
        }
        return crc and 0xFF
    }

    /** XOR с начальным значением 0xA5 (архивные блоки до v4). */
    fun calculateXorA5(data: ByteArray, length: Int = data.size): Int {
        // This is a plain byte-wise XOR seeded with 0xA5. As with the CRC, a valid block XORs to
        // zero over its full length.
        var crc = 0xA5
        for (i in 0 until minOf(length, data.size)) {
            crc = crc xor (data[i].toInt() and 0xFF)
        }
        return crc and 0xFF
    }

    /** Возвращает (кадр корректен, проверен по CRC8). */
    fun isFrameValid(buffer: ByteArray, totalLen: Int): Pair<Boolean, Boolean> {
        // Frames of one byte or less, and buffers shorter than the stated length, fail both
        // checks.
        if (totalLen <= 1 || buffer.size < totalLen) return false to false
        // CRC8 is tried first. The second value of the pair records that it matched.
        if (calculateCrc8(buffer, totalLen) == 0) return true to true
        // If only the XOR check passes, the frame is valid but the second value is false.
        if (calculateXorA5(buffer, totalLen) == 0) return true to false
        return false to false
    }

    fun readFloat32(data: ByteArray, offset: Int): Double {
        // Reads that would run past the end return 0.0 instead of throwing. The integer readers do
        // the same.
        if (offset + 4 > data.size) return 0.0
        // The exact byte pattern 01 00 FF FF is treated as no value and read as 0.0.
        if (data[offset] == 0x01.toByte() && data[offset + 1] == 0x00.toByte() &&
            data[offset + 2] == 0xFF.toByte() && data[offset + 3] == 0xFF.toByte()) return 0.0
        val bb = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
        val f = bb.float
        // NaN, infinities and values below -100 or above 1e12 all become 0.0. For example, -150.0
        // is returned as 0.0.
        return if (f.isNaN() || f.isInfinite() || f < -100.0 || f > 1e12) 0.0 else f.toDouble()
    }

    fun readUInt32(data: ByteArray, offset: Int): Long {
        if (offset + 4 > data.size) return 0L
        // The bytes are little-endian: 10 27 00 00 gives 0x2710 = 10000.
        return (data[offset].toLong() and 0xFF) or
                ((data[offset + 1].toLong() and 0xFF) shl 8) or
                ((data[offset + 2].toLong() and 0xFF) shl 16) or
                ((data[offset + 3].toLong() and 0xFF) shl 24)
    }

    fun readUInt16(data: ByteArray, offset: Int): Int {
        if (offset + 2 > data.size) return 0
        // The low byte comes first: 34 12 gives 0x1234 = 4660.
        return (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * raw holds the buffer the settings were parsed from, so later code can read other offsets.
     */
    data class ErgomeraSettings(
        val serialNumber: Int,
        val isV4: Boolean,
        val schemeId: Int,
        val schemeName: String,
        val firmwareVersion: Int,
        val raw: ByteArray,
    )

    /**
     * An id with no entry falls through to a generic label that carries the number.
     */
    fun getSchemeDescription(schemeId: Int): String = when (schemeId) {
        1 -> "Схема А.1 (V1 M1 Q1 T1 T2)"
        2 -> "Схема А.2 (V1 V2 M1 M2 Q1 T1 T2)"
        3 -> "Схема А.3 (V1 V2 M1 M2 Q1 Q2 T1 T2)"
        4 -> "Схема А.4 (V1 V2 M1 M2 Q1 Q2 T1 T2)"
        5 -> "Схема А.5 (V1 V2 V3 M1 M2 M3 Q1 T1 T2 T3)"
        6 -> "Схема А.6"
        7 -> "Схема А.7"
        8 -> "Схема А.8"
        9 -> "Схема Б.1"
        10 -> "Схема Б.2"
        11 -> "Схема Б.3"
        else -> "Схема №$schemeId"
    }

    fun parseSettings(buffer: ByteArray): ErgomeraSettings? {
        // Only the first 257 bytes are checked. Any bytes after them are ignored.
        if (buffer.size < 257) return null
        val (valid, isCrc8) = isFrameValid(buffer, 257)
        if (!valid) return null
        // The serial is the 16-bit value in bytes 0–1, the firmware version is byte 23 and the
        // scheme id is byte 252.
        val serial = readUInt16(buffer, 0)
        val fwVer = buffer[23].toInt() and 0xFF
        // The v4 layout is assumed only when the frame passed CRC8 and the firmware byte is at
        // least 4. An XOR-checked frame is never v4.
        val isV4 = isCrc8 && fwVer >= 4
        val schemeId = buffer[252].toInt() and 0xFF
        return ErgomeraSettings(serial, isV4, schemeId, getSchemeDescription(schemeId), fwVer, buffer)
    }

    /** Один бинарный блок архива (96 bytes, 107 bytes для v4). */
    data class ErgomeraRecord(
        val date: String,                 // "YYYY-MM-DD"
        val hour: String?,                // "HH:00" для часового, иначе null
        val q1: Double,
        val q2: Double,
        val v1: Double,
        val v2: Double,
        val m1: Double,
        val m2: Double,
        val t1: Double,
        val t2: Double,
        val t3: Double?,                  // v4 only
        val t4: Double?,                  // v4 only
        val hoursWork: Double,
        val isEndOfArchive: Boolean,
    )

    /**
     * Парсит один блок EM-архива.
     * Бинарная структура:
     *   offset 2: hr (час), 3: day, 4: month, 5: yr2
     *   offset 6..: Q1(4) Q2(4) V1(4) V2(4) M1(4) M2(4) T1(4) T2(4) [T3(4) T4(4) для v4] наработка(4)
     */
    fun parseArchiveRecord(buffer: ByteArray, isV4: Boolean, archiveType: ArchiveType): ErgomeraRecord? {
        /**
         * The block length and check are fixed by isV4 here, so the CRC8-then-XOR fallback of
         * isFrameValid does not apply.
         */
        val needed = if (isV4) 107 else 96
        if (buffer.size < needed) return null
        val valid = if (isV4) calculateCrc8(buffer, needed) == 0 else calculateXorA5(buffer, needed) == 0
        if (!valid) return null
        val dayByte = buffer[3].toInt() and 0xFF
        val monthByte = buffer[4].toInt() and 0xFF
        val yearByte = buffer[5].toInt() and 0xFF
        /**
         * Blank or erased dates return a marker record with isEndOfArchive set rather than null,
         * so callers can tell the end of the archive apart from a bad block.
         */
        if (dayByte == 0xFF && monthByte == 0xFF || (dayByte == 0x00 && monthByte == 0x00) || (yearByte == 0xFF)) {
            return ErgomeraRecord("", null, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, null, null, 0.0, true)
        }
        val hr = buffer[2].toInt() and 0xFF
        val day = buffer[3].toInt() and 0xFF
        val month = buffer[4].toInt() and 0xFF
        val yr = buffer[5].toInt() and 0xFF
        /**
         * The two-digit year pivots at 70: 24 becomes 2024 and 95 becomes 1995.
         */
        val fullYear = if (yr < 70) 2000 + yr else 1900 + yr
        /**
         * Impossible dates such as 31.02 reject the block with null.
         */
        try { LocalDate.of(fullYear, month, day) } catch (_: DateTimeException) { return null }
        /**
         * The hour is checked only for hourly archives, where 24 or more rejects the block.
         */
        if (archiveType == ArchiveType.HOURLY && (hr < 0 || hr >= 24)) return null

        val dateStr = String.format(Locale.US, "%04d-%02d-%02d", fullYear, month, day)
        val hourStr = if (archiveType == ArchiveType.HOURLY) String.format(Locale.US, "%02d:00", hr) else null

        /**
         * The eight floats take offsets 6 to 37, four bytes each.
         */
        var p = 6
        val q1 = readFloat32(buffer, p); p += 4
        val q2 = readFloat32(buffer, p); p += 4
        val v1 = readFloat32(buffer, p); p += 4
        val v2 = readFloat32(buffer, p); p += 4
        val m1 = readFloat32(buffer, p); p += 4
        val m2 = readFloat32(buffer, p); p += 4
        val t1 = readFloat32(buffer, p); p += 4
        val t2 = readFloat32(buffer, p); p += 4
        /**
         * In v4 blocks, T3 and T4 sit at offsets 38 and 42, which moves the run counter from
         * offset 38 to offset 46.
         */
        val t3 = if (isV4) readFloat32(buffer, p) else null
        if (isV4) p += 4
        val t4 = if (isV4) readFloat32(buffer, p) else null
        if (isV4) p += 4
        /**
         * For example, 250000 becomes about 69.44 hours, while 150000 is kept as 150000.
         */
        val runTicks = readUInt32(buffer, p)
        // Большие значения считаются секундами и переводятся в часы
        val hoursWork = if (runTicks > 200_000L) runTicks / 3600.0 else runTicks.toDouble()

        return ErgomeraRecord(dateStr, hourStr, q1, q2, v1, v2, m1, m2, t1, t2, t3, t4, hoursWork, false)
    }

    /**
     * Преобразует список ErgomeraRecord в [DailyArchiveRecord] (формат, пригодный для БД и UI).
     * cumQ1 = q1 (накопительный), deltaQ1 = ΔQ1 дня, archiveType — маркер типа архива (для UI).
     */
    fun convertToDailyArchiveRecords(records: List<ErgomeraRecord>, archiveType: ArchiveType): List<DailyArchiveRecord> {
        if (records.isEmpty()) return emptyList()
        // Zero-padded "YYYY-MM-DD" strings sort by date, and a null hour sorts as "", ahead of any
        // set hour on the same date.
        val sorted = records.sortedWith(compareBy({ it.date }, { it.hour ?: "" }))
        val result = mutableListOf<DailyArchiveRecord>()
        for ((i, curr) in sorted.withIndex()) {
            val prev = if (i > 0) sorted[i - 1] else null
            // Each delta is taken against the previous record in time. The first record, or a
            // counter that went down, gives 0.0. For example, q1 going from 100.5 to 103.0 gives
            // 2.5.
            val deltaQ1 = if (prev != null && curr.q1 >= prev.q1) curr.q1 - prev.q1 else 0.0
            // The mass delta is used only when mass is positive and not falling. Otherwise the
            // volume delta is used, or 0.0 if volume also fell.
            val m1Day = if (prev != null && curr.m1 >= prev.m1 && curr.m1 > 0.0) curr.m1 - prev.m1
                else if (prev != null && curr.v1 >= prev.v1) curr.v1 - prev.v1 else 0.0
            val m2Day = if (prev != null && curr.m2 >= prev.m2 && curr.m2 > 0.0) curr.m2 - prev.m2
                else if (prev != null && curr.v2 >= prev.v2) curr.v2 - prev.v2 else 0.0
            // The hour is appended only for hourly archives, giving for example "2024-03-05
            // 14:00".
            val datetime = if (archiveType == ArchiveType.HOURLY && curr.hour != null) "${curr.date} ${curr.hour}" else curr.date
            val m1Val = if (curr.m1 > 0.0) curr.m1 else curr.v1
            val m2Val = if (curr.m2 > 0.0) curr.m2 else curr.v2
            // The temperature difference is computed only when both temperatures are positive, and
            // is 0.0 otherwise.
            val dT = if (curr.t1 > 0.0 && curr.t2 > 0.0) curr.t1 - curr.t2 else 0.0
            result.add(
                DailyArchiveRecord(
                    date = datetime,
                    energyTotal = curr.q1,
                    energyDay = deltaQ1,
                    m1Total = m1Val,
                    m2Total = m2Val,
                    dm = m1Val - m2Val,
                    t1 = curr.t1,
                    t2 = curr.t2,
                    dt = dT,
                    hoursWork = curr.hoursWork,
                    infoCode = 0,
                    recordType = archiveType.name,
                    m1Day = m1Day,
                    m2Day = m2Day,
                )
            )
        }
        // The list was built oldest first, so reversing it returns the newest record first.
        return result.reversed()
    }

    /** Превращает запись (например, текущее чтение EMC) в MeterReadings. */
    fun buildReadingsFromRecord(record: ErgomeraRecord): MeterReadings =
        MeterReadings(
            record.q1,
            "Gcal",
            if (record.m1 > 0.0) record.m1 else record.v1,
            if (record.m2 > 0.0) record.m2 else record.v2,
            (if (record.m1 > 0.0) record.m1 else record.v1) -
                (if (record.m2 > 0.0) record.m2 else record.v2),
            record.t1,
            record.t2,
            if (record.t1 > 0.0 && record.t2 > 0.0) record.t1 - record.t2 else 0.0,
            0.0,
            0.0,
            record.hoursWork,
            0,
            if (record.hour != null) "${record.date} ${record.hour}" else record.date,
        )
}
