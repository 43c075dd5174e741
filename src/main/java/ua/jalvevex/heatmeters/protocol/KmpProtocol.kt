/*
 * Encodes requests to heat meters that use a framed binary protocol and decodes their responses.
 * It turns register values into MeterReadings or lists of archive values. The build*Request
 * functions pass a payload to buildFrame, which adds the address, the command, the CRC and byte
 * stuffing. Incoming bytes go through decodeFrame, and its data part then goes to parseRegisters
 * or parseHistValuesResponse. Parsed registers can then be reduced by buildReadingsFromRegisters
 * or parseMeterClock. The object holds no mutable state: each function reads only its arguments,
 * apart from the system clock, time zone and locale.
 */
package ua.jalvevex.heatmeters.protocol

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.pow

/**
 * KMP-протокол лічильників тепла.
 *
 *  1. KMP-кадри (стартовий 0x80 / 0x40, стоповий 0x0D) із CRC-16 (поліном 0x1021).
 *  2. Читання поточних і архівних регістрів.
 */
object KmpProtocol {

    // REG: Поточні показники
    const val REG_ENERGY_E1 = 60       // Теплова енергія E1 Σ
    const val REG_VOLUME_V1 = 68       // Об'єм теплоносія V1
    const val REG_VOLUME_V2 = 69       // Об'єм зворотного теплоносія V2
    const val REG_MASS_M1 = 72         // Маса теплоносія M1
    const val REG_MASS_M2 = 73         // Маса теплоносія M2
    const val REG_FLOW_RATE = 74       // Поточна витрата
    const val REG_POWER = 80           // Потужність

    const val REG_TEMP_T1 = 86         // Температура входу t1 (°C)
    const val REG_TEMP_T2 = 87         // Температура виходу t2 (°C)
    const val REG_TEMP_DIFF = 89       // Різниця температур Δt (°C)
    const val REG_INFO_CODE = 99       // Регістр статусу
    const val REG_HOURS = 1004         // Години роботи

    const val REG_CLOCK = 1002         // Час лічильника (десятковий hhmmss)
    const val REG_DATE = 1003          // Дата лічильника (десяткова yymmdd / yyyymmdd)

    // CID: Command IDs KMP
    const val CID_READ_SERIAL = 2
    const val CID_READ_CURRENT = 16
    const val CID_READ_HIST_HOUR = 99
    const val CID_READ_HIST_DAY = 102

    /** Таблиця SI-одиниць. */
    val UNITS: Map<Int, String> = mapOf(
        0 to "", 1 to "Wh", 2 to "kWh", 3 to "MWh", 4 to "GWh",
        5 to "J", 6 to "kJ", 7 to "MJ", 8 to "GJ",
        9 to "Cal", 10 to "kcal", 11 to "Mcal", 12 to "Gcal",
        21 to "W", 22 to "kW", 23 to "MW", 24 to "GW",
        33 to "V", 34 to "A", 35 to "kV", 36 to "kA",
        37 to "°C", 38 to "K", 39 to "l", 40 to "m3", 41 to "l/h",
        42 to "m3/h", 44 to "ton", 45 to "ton/h", 46 to "h",
        47 to "hhmmss", 48 to "yymmdd", 49 to "yyyymmdd", 52 to "bar",
    )

    /** Обчислює CRC-16 (поліном 0x1021, початкове значення 0). */
    fun calculateCrc(data: ByteArray): Int {
        // Works bit by bit, most significant bit first. For each data bit, the feedback is the
        // CRC's top bit XOR that data bit. The CRC is shifted left, cut to 16 bits, and XORed with
        // 0x1021 when feedback is set. Empty input returns 0.
        var crc = 0
        for (byte in data) {
            val b = byte.toInt() and 0xFF
            for (i in 0 until 8) {
                val mask = 0x80 shr i
                var feedback = (crc and 0x8000) != 0
                if ((b and mask) != 0) {
                    feedback = !feedback
                }
                crc = (crc shl 1) and 0xFFFF
                if (feedback) {
                    crc = crc xor 0x1021
                }
            }
        }
        return crc and 0xFFFF
    }

    /** Будує KMP-кадр із байт-стаффінгом. */
    fun buildFrame(destAddr: Int, cid: Int, data: ByteArray = byteArrayOf()): ByteArray {
        // The CRC covers the unstuffed destination, command and data bytes, which is the same span
        // decodeFrame checks again after removing the stuffing.
        val payload = mutableListOf<Byte>()
        payload.add(destAddr.toByte())
        payload.add(cid.toByte())
        for (b in data) payload.add(b)

        val crc = calculateCrc(payload.toByteArray())
        // The CRC is appended high byte first, matching how decodeFrame rebuilds recvCrc.
        payload.add(((crc shr 8) and 0xFF).toByte())
        payload.add((crc and 0xFF).toByte())

        val stuffed = mutableListOf<Byte>()
        stuffed.add(0x80.toByte()) // Стартовий байт
        for (b in payload) {
            val intB = b.toInt() and 0xFF
            when (intB) {
                // Any payload or CRC byte equal to one of these reserved values is replaced by
                // 0x1B followed by its bitwise complement. For example, 0x0D becomes 0x1B 0xF2, so
                // the stop byte can appear only at the end of the frame.
                0x06, 0x0D, 0x1B, 0x40, 0x80 -> {
                    stuffed.add(0x1B.toByte())
                    stuffed.add((intB xor 0xFF).toByte())
                }
                else -> stuffed.add(b)
            }
        }
        stuffed.add(0x0D.toByte()) // Стоповий байт

        return stuffed.toByteArray()
    }

    /**
     * Result of decodeFrame: the destination and command as unsigned 0..255 values, plus the
     * unstuffed data bytes with the CRC removed.
     */
    data class DecodedFrame(val dest: Int, val cid: Int, val data: ByteArray)

    /** Знімає KMP-кадр, знімає байт-стаффінг та верифікує CRC. */
    fun decodeFrame(rawFrame: ByteArray): Pair<DecodedFrame?, String?> {
        val firstB = if (rawFrame.isNotEmpty()) rawFrame[0].toInt() and 0xFF else 0
        val lastB = if (rawFrame.isNotEmpty()) rawFrame[rawFrame.size - 1].toInt() and 0xFF else 0
        /**
         * Frames may start with 0x80 or 0x40, although buildFrame only emits 0x80.
         */
        if (rawFrame.isEmpty() || (firstB != 0x80 && firstB != 0x40) || lastB != 0x0D) {
            return Pair(null, "Невірний старт або стоп-байт кадру KMP (очікувалось 0x80/0x40 ... 0x0D)")
        }

        val content = mutableListOf<Byte>()
        var i = 1
        val endIdx = rawFrame.size - 1
        /**
         * Scans only the bytes between the start and stop bytes. A 0x1B consumes the next byte and
         * complements it, so 0x1B 0xF2 yields 0x0D.
         */
        while (i < endIdx) {
            if ((rawFrame[i].toInt() and 0xFF) == 0x1B) {
                i++
                if (i < endIdx) {
                    content.add(((rawFrame[i].toInt() and 0xFF) xor 0xFF).toByte())
                } else {
                    return Pair(null, "Обірваний escape-байт у кадрі KMP")
                }
            } else {
                content.add(rawFrame[i])
            }
            i++
        }

        /**
         * At least the destination, the command and the two CRC bytes must remain after
         * unstuffing.
         */
        if (content.size < 4) {
            return Pair(null, "Кадр KMP занадто короткий")
        }

        val dataPart = content.subList(0, content.size - 2).toByteArray()
        val recvCrc = ((content[content.size - 2].toInt() and 0xFF) shl 8) or (content[content.size - 1].toInt() and 0xFF)
        val calcCrc = calculateCrc(dataPart)

        if (recvCrc != calcCrc) {
            return Pair(null, String.format("Помилка CRC KMP (отримано 0x%04X, розраховано 0x%04X)", recvCrc, calcCrc))
        }

        val dest = dataPart[0].toInt() and 0xFF
        val cid = dataPart[1].toInt() and 0xFF
        /**
         * A frame that carries only a destination and a command yields an empty data array.
         */
        val data = if (dataPart.size > 2) dataPart.copyOfRange(2, dataPart.size) else byteArrayOf()

        return Pair(DecodedFrame(dest, cid, data), null)
    }

    /** ID 16: Створює команду пакетного читання поточних значень. */
    fun buildCurrentRegistersRequest(registers: List<Int>): ByteArray {
        // The payload is a one-byte register count, then each register number as two big-endian
        // bytes. For registers 60 and 86 it is 02 00 3C 00 56.
        val payload = mutableListOf<Byte>()
        payload.add(registers.size.toByte())
        for (r in registers) {
            payload.add(((r shr 8) and 0xFF).toByte())
            payload.add((r and 0xFF).toByte())
        }
        return buildFrame(0x3F, CID_READ_CURRENT, payload.toByteArray())
    }

    /**
     * One decoded register: value is the mantissa times a signed power of ten, with the sign
     * applied. rawMantissa is the unscaled unsigned integer, and mantissaLen is its byte count.
     */
    data class ParsedRegister(
        val rid: Int,
        val value: Double?,
        val unit: String,
        val rawMantissa: Long = 0,
        val mantissaLen: Int = 0,
    )

    /**
     * The layout is a two-byte big-endian register id, a unit code, the mantissa length, a
     * sign/exponent byte, and then the mantissa. Returns null when the header is short, when the
     * length is outside 1..8, or when fewer mantissa bytes are present than declared.
     */
    fun parseRegisterValue(regBytes: ByteArray): ParsedRegister? {
        if (regBytes.size < 5) return null

        val rid = ((regBytes[0].toInt() and 0xFF) shl 8) or (regBytes[1].toInt() and 0xFF)
        val siUnit = regBytes[2].toInt() and 0xFF
        val mantissaLen = regBytes[3].toInt() and 0xFF
        val sigExp = regBytes[4].toInt() and 0xFF

        /**
         * Unit codes missing from UNITS get a hex label instead of failing.
         */
        val unitName = UNITS[siUnit] ?: String.format("unit_0x%02X", siUnit)

        if (regBytes.size < 5 + mantissaLen || mantissaLen < 1 || mantissaLen > 8) {
            return null
        }

        var mantissa = 0L
        for (i in 0 until mantissaLen) {
            val b = regBytes[5 + i].toLong() and 0xFF
            mantissa = (mantissa shl 8) or b
        }

        /**
         * The low six bits are the exponent magnitude, bit 0x40 makes the exponent negative, and
         * bit 0x80 negates the value. For example, sigExp 0x42 with mantissa 00 00 30 39 gives
         * 12345 × 10^-2 = 123.45.
         */
        var expVal = sigExp and 0x3F
        if ((sigExp and 0x40) != 0) {
            expVal = -expVal
        }

        var floatVal = mantissa.toDouble() * (10.0.pow(expVal))
        if ((sigExp and 0x80) != 0) {
            floatVal = -floatVal
        }

        return ParsedRegister(rid, floatVal, unitName, mantissa, mantissaLen)
    }

    /** Послідовно розбирає суцільний бінарний блок регістрів KMP. */
    fun parseRegisters(data: ByteArray): Map<Int, ParsedRegister> {
        val parsed = mutableMapOf<Int, ParsedRegister>()
        var idx = 0
        // Records are read back to back, each being 5 header bytes plus its mantissa length.
        // Parsing stops at a length above 8 or at a record that runs past the end, and keeps what
        // was read so far.
        while (idx < data.size && idx + 5 <= data.size) {
            val mantissaLen = data[idx + 3].toInt() and 0xFF
            if (mantissaLen < 0 || mantissaLen > 8) break
            val totalLen = 5 + mantissaLen
            if (idx + totalLen > data.size) break

            val regBytes = data.copyOfRange(idx, idx + totalLen)
            val reg = parseRegisterValue(regBytes)
            // A record rejected by parseRegisterValue, such as one with length 0, is skipped but
            // its bytes still advance idx. A repeated register id replaces the earlier entry.
            if (reg != null) {
                parsed[reg.rid] = reg
            }
            idx += totalLen
        }
        return parsed
    }

    /** Зводить розібрані KMP-регістри до стандартизованих показників лічильника тепла. */
    fun buildReadingsFromRegisters(parsed: Map<Int, ParsedRegister>): MeterReadings {
        // Missing registers default to 0.0, and a missing E1 is treated as already being in Gcal.
        var e1 = parsed[REG_ENERGY_E1]?.value ?: 0.0
        val unitE1 = parsed[REG_ENERGY_E1]?.unit ?: "Gcal"

        // MWh and GJ energy is rescaled so that energyUnit can be reported as Gcal. Other units
        // pass through unchanged.
        if (unitE1.equals("MWh", ignoreCase = true)) {
            e1 *= 0.859845
        } else if (unitE1.equals("GJ", ignoreCase = true)) {
            e1 *= 0.238846
        }

        // m1Total, m2Total and their difference dm are taken from registers REG_MASS_M1 and
        // REG_MASS_M2.
        val v1 = parsed[REG_MASS_M1]?.value ?: 0.0
        val v2 = parsed[REG_MASS_M2]?.value ?: 0.0

        // Δt falls back to t1 − t2, rounded to one decimal, only when both temperatures are
        // positive. For example, 70.44 and 50.1 give 20.3, while a missing t2 gives 0.0.
        val t1 = parsed[REG_TEMP_T1]?.value ?: 0.0
        val t2 = parsed[REG_TEMP_T2]?.value ?: 0.0
        // Якщо Δt не передано, обчислюємо його з t1 і t2
        val dt = parsed[REG_TEMP_DIFF]?.value
            ?: if (t1 > 0 && t2 > 0) Math.round((t1 - t2) * 10.0) / 10.0 else 0.0

        val flow = parsed[REG_FLOW_RATE]?.value ?: 0.0
        val power = parsed[REG_POWER]?.value ?: 0.0
        val hours = parsed[REG_HOURS]?.value ?: 0.0
        val info = parsed[REG_INFO_CODE]?.value?.toInt() ?: 0

        // The timestamp is the local clock at parse time, formatted with the default locale, not
        // the meter's own clock.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeStr = fmt.format(Date())

        // Values are rounded half up to a fixed number of decimals: energy to three, masses, flow
        // and power to two, temperatures to one, and hours to whole numbers.
        return MeterReadings(
            energyTotal = Math.round(e1 * 1000.0) / 1000.0,
            energyUnit = if (unitE1 in listOf("MWh", "GJ")) "Gcal" else unitE1,
            m1Total = Math.round(v1 * 100.0) / 100.0,
            m2Total = Math.round(v2 * 100.0) / 100.0,
            dm = Math.round((v1 - v2) * 100.0) / 100.0,
            t1 = Math.round(t1 * 10.0) / 10.0,
            t2 = Math.round(t2 * 10.0) / 10.0,
            dt = Math.round(dt * 10.0) / 10.0,
            flowRate = Math.round(flow * 100.0) / 100.0,
            power = Math.round(power * 100.0) / 100.0,
            hoursWork = Math.round(hours).toDouble(),
            infoCode = info,
            timestamp = timeStr
        )
    }

    /** Повна платформенно-незалежна обробка даних лічильника. */
    fun parseCurrentRegistersResponse(data: ByteArray): MeterReadings {
        val parsed = parseRegisters(data)
        return buildReadingsFromRegisters(parsed)
    }

    /** ID 102: Формує запит добових архівів KMP-протоколу. */
    fun buildHistDayRequest(regId: Int = REG_ENERGY_E1, startRecord: Int = 0, count: Int = 10): ByteArray {
        // The payload is the register id and the start record as two big-endian bytes each, then a
        // one-byte record count. Only the low eight bits of count are sent.
        val payload = byteArrayOf(
            ((regId shr 8) and 0xFF).toByte(), (regId and 0xFF).toByte(),
            ((startRecord shr 8) and 0xFF).toByte(), (startRecord and 0xFF).toByte(),
            count.toByte()
        )
        return buildFrame(0x3F, CID_READ_HIST_DAY, payload)
    }

    /** ID 99: Формує запит годинних архівів KMP-протоколу. */
    fun buildHistHourRequest(regId: Int = REG_ENERGY_E1, startRecord: Int = 0, count: Int = 1): ByteArray {
        // Same payload layout as the daily request; only the command differs.
        val payload = byteArrayOf(
            ((regId shr 8) and 0xFF).toByte(), (regId and 0xFF).toByte(),
            ((startRecord shr 8) and 0xFF).toByte(), (startRecord and 0xFF).toByte(),
            count.toByte()
        )
        return buildFrame(0x3F, CID_READ_HIST_HOUR, payload)
    }

    /**
     * Декодує десяткову дату (yymmdd з додаванням 2000 до року, або yyyymmdd)
     * і десятковий час hhmmss. Для некоректних значень повертає null.
     */
    fun decodeDecimalDateTime(date: Double, time: Double? = null): LocalDateTime? {
        // Rejects NaN, infinities and fractional values, because the digits are extracted by
        // integer division.
        if (!date.isFinite() || date != date.toLong().toDouble()) return null
        val decodedDate = date.toLong()
        return try {
            if (time == null) {
                // Values of eight digits or more are read as yyyymmdd, and smaller ones as yymmdd
                // in the 2000s. Both 240315 and 20240315 give 2024-03-15.
                LocalDate.of(
                    if (decodedDate >= 10_000_000) (decodedDate / 10_000).toInt() else 2000 + (decodedDate / 10_000).toInt(),
                    ((decodedDate / 100) % 100).toInt(),
                    (decodedDate % 100).toInt()
                ).atStartOfDay()
            } else {
                if (!time.isFinite() || time != time.toLong().toDouble()) return null
                val decodedTime = time.toLong()
                val date = LocalDate.of(
                    if (decodedDate >= 10_000_000) (decodedDate / 10_000).toInt() else 2000 + (decodedDate / 10_000).toInt(),
                    ((decodedDate / 100) % 100).toInt(),
                    (decodedDate % 100).toInt()
                )
                // The time hhmmss is split the same way, so 143005 gives 14:30:05.
                date.atTime((decodedTime / 10_000).toInt(), ((decodedTime / 100) % 100).toInt(), (decodedTime % 100).toInt())
            }
        } catch (e: Exception) {
            // LocalDate.of and atTime throw for out-of-range fields such as month 13, and that
            // case becomes null here.
            null
        }
    }

    fun parseMeterClock(parsed: Map<Int, ParsedRegister>): Calendar? {
        // Both registers must carry the decimal date or time unit codes; otherwise null is
        // returned.
        if (parsed[REG_DATE]?.unit !in listOf("yymmdd", "yyyymmdd") || parsed[REG_CLOCK]?.unit != "hhmmss") return null
        val date = parsed[REG_DATE]?.value ?: return null
        val time = parsed[REG_CLOCK]?.value ?: return null
        val dt = decodeDecimalDateTime(date, time) ?: return null
        val cal = Calendar.getInstance()
        cal.isLenient = false
        // clear resets every field, milliseconds included, before the decoded fields are set in
        // the default time zone. Calendar months are zero-based, hence the minus one.
        cal.clear()
        cal.set(dt.year, dt.monthValue - 1, dt.dayOfMonth, dt.hour, dt.minute, dt.second)
        return cal
    }

    /** Розбирає відповідь з архівними значеннями регістра KMP. */
    fun parseHistValuesResponse(
        data: ByteArray,
        expectedRegId: Int,
        isHourly: Boolean = false,
        expectedCount: Int? = null
    ): List<Double> {
        // The response layout is register id, unit code, bytes per value and a sign/exponent byte,
        // then the values back to back, all sharing that one exponent.
        if (data.size < 5) return emptyList()

        val rid = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        if (rid != expectedRegId) return emptyList()

        val unitId = data[2].toInt() and 0xFF
        val numBytes = data[3].toInt() and 0xFF // кількість байтів на одне значення
        val sigExp = data[4].toInt() and 0xFF

        if (numBytes <= 0 || numBytes > 8) return emptyList()

        // Values may start at offset 5, or for hourly data with a zero byte at index 5, at offset
        // 6. An offset is kept only if the remaining bytes split evenly into values, and into
        // exactly expectedCount values when that is given.
        val offsets = listOf(5, 6).filter { offset ->
            if (offset != 5 && (!isHourly || data.size <= 5 || data[5].toInt() != 0)) return@filter false
            data.size > offset && (data.size - offset) % numBytes == 0 &&
                (expectedCount == null || (data.size - offset) / numBytes == expectedCount)
        }
        // Ambiguity gives an empty list. For example, with hourly data, one byte per value,
        // data[5] zero and no expectedCount, both offsets divide evenly, so nothing is returned.
        if (offsets.size != 1) return emptyList()
        var offset = offsets.single()

        val values = mutableListOf<Double>()
        var unitMultiplier = 1.0
        // Only E1 values are rescaled from MWh or GJ, matching buildReadingsFromRegisters.
        if (expectedRegId == REG_ENERGY_E1) {
            val unitName = UNITS[unitId]?.lowercase() ?: ""
            if ("mwh" in unitName) unitMultiplier = 0.859845
            else if ("gj" in unitName) unitMultiplier = 0.238846
        }

        // Each value is read big-endian and scaled the same way as in parseRegisterValue.
        while (offset + numBytes <= data.size) {
            var rawVal = 0L
            for (j in 0 until numBytes) {
                rawVal = (rawVal shl 8) or (data[offset + j].toLong() and 0xFF)
            }

            var expVal = sigExp and 0x3F
            if ((sigExp and 0x40) != 0) expVal = -expVal

            var floatVal = rawVal.toDouble() * (10.0.pow(expVal))
            if ((sigExp and 0x80) != 0) floatVal = -floatVal

            values.add(floatVal * unitMultiplier)
            offset += numBytes
        }
        return values
    }

    /**
     * Повертає до [depth] розібраних архівних записів, від найновіших.
     */
    fun buildArchiveFromMeter(
        current: MeterReadings,
        parsedRecords: List<DailyArchiveRecord>,
        depth: Int = 30,
        isHourly: Boolean = false
    ): List<DailyArchiveRecord> {
        if (parsedRecords.isNotEmpty()) {
            // Records are sorted newest first by date before depth is applied, so older records
            // are the ones dropped.
            return parsedRecords.sortedByDescending { it.date }.take(depth)
        }
        // Немає розібраних записів — повертаємо порожній список
        return emptyList()
    }

    /** Добовий архів не генерується: завжди повертає порожній список. */
    fun generateDailyArchive(days: Int = 30, current: MeterReadings): List<DailyArchiveRecord> {
        return emptyList()
    }

    /** Годинний архів не генерується: завжди повертає порожній список. */
    fun generateHourlyArchive(hours: Int = 48, current: MeterReadings): List<DailyArchiveRecord> {
        return emptyList()
    }
}
