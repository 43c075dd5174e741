/*
 * Builds line-terminated ASCII commands for a heat meter and turns its text replies into
 * MeterReadings and DailyArchiveRecord values. Each parser splits lines on whitespace, picks data
 * lines by token count and shape, and rescales raw integer counts by fixed powers of ten. In the
 * daily path, parseDat6 runs parseSingleDat6Line on each line and then hands the records to
 * reconstructTotals. reconstructTotals derives running totals from the current totals passed in,
 * such as values taken from parseDat1. The object holds no state between calls.
 */
package ua.jalvevex.heatmeters.protocol

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

/**
 * Multical 66 ASCII Protocol
 */
object Multical66Protocol {

    const val CMD_DAT1 = "/#1"  // Current 8 values
    const val CMD_DAT2 = "/#2"  // Serial Number
    const val CMD_DAT5 = "/#5"  // Monthly archive
    const val CMD_DAT6 = "/#6"  // Daily log archive

    /**
     * Appends CR LF and encodes as US-ASCII, so CMD_DAT2 yields the bytes of "/#2\r\n".
     */
    fun buildCommand(cmd: String): ByteArray {
        return "$cmd\r\n".toByteArray(Charsets.US_ASCII)
    }

    /**
     * Parses the serial number from /#2 command response.
     * Takes the first token of the first line whose first token, without leading zeros, is purely digits.
     */
    fun parseDat2(rawText: String): String {
        val lines = rawText.lines()
        for (line in lines) {
            val cleaned = line.trim()
            if (cleaned.isEmpty()) continue

            val parts = cleaned.split(Regex("\\s+"))
            if (parts.isNotEmpty()) {
                // Trimming zeros turns "0012345" into "12345"; a token made only of zeros becomes
                // empty and the line is skipped.
                val token = parts[0].trimStart('0')
                if (token.isNotEmpty() && token.all { it.isDigit() }) {
                    return token
                }
            }
        }
        // An empty string signals that no line qualified; callers must check for it rather than
        // expect null.
        return ""
    }

    /**
     * Parse instantaneous 8 values from /#1 command.
     * Format: energy, volume, runHours, t1, t2, dt, flow, power [, info]
     */
    fun parseDat1(rawText: String): MeterReadings? {
        val lines = rawText.lines()
        var line: String? = null

        for (l in lines) {
            val parts = l.trim().split(Regex("\\s+"))
            // A data line needs at least eight tokens and a first token of five or more digits,
            // which rejects echoed commands and short text lines.
            if (parts.size >= 8 && parts[0].all { it.isDigit() } && parts[0].length >= 5) {
                line = l
                break
            }
        }

        if (line == null) return null

        val parts = line.trim().split(Regex("\\s+"))
        if (parts.size < 8) return null

        // Unparseable fields fall back to 0.0 instead of rejecting the reading, so a garbled field
        // shows up as zero.
        val rawEnergy = parts[0].toDoubleOrNull() ?: 0.0
        val rawVolume = parts[1].toDoubleOrNull() ?: 0.0
        val rawHours = parts[2].toDoubleOrNull() ?: 0.0
        val rawT1 = parts[3].toDoubleOrNull() ?: 0.0
        val rawT2 = parts[4].toDoubleOrNull() ?: 0.0
        val rawDT = parts[5].toDoubleOrNull() ?: 0.0
        val rawFlow = parts[6].toDoubleOrNull() ?: 0.0
        val rawPower = parts[7].toDoubleOrNull() ?: 0.0
        val rawInfo = if (parts.size > 8) parts[8].toIntOrNull() ?: 0 else 0

        // Math.round drops any fraction before scaling: energy is divided by 100 ("123456" gives
        // 1234.56), and volume, hours and power by 10 ("98765" gives 9876.5).
        val energyTotal = Math.round(rawEnergy) / 100.0
        val m1Total = Math.round(rawVolume) / 10.0
        val hoursWork = Math.round(rawHours) / 10.0
        val t1 = Math.round(rawT1) / 100.0
        val t2 = Math.round(rawT2) / 100.0
        var dt = Math.round(rawDT) / 100.0
        // When the meter reports a zero difference but both temperatures are positive, it is
        // derived instead: t1 70.25 and t2 45.10 give 25.15.
        if (dt == 0.0 && t1 > 0 && t2 > 0) {
            dt = Math.round((t1 - t2) * 100.0) / 100.0
        }
        val flowRate = Math.round(rawFlow) / 100.0
        val power = Math.round(rawPower) / 10.0

        // The timestamp is the host clock at parse time, formatted in the default locale, not a
        // time read from the meter.
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        // Only one volume is read, so m2Total is fixed at 0 and dm simply repeats m1Total.
        return MeterReadings(
            energyTotal = energyTotal,
            energyUnit = "Gcal",
            m1Total = m1Total,
            m2Total = 0.0,
            dm = m1Total,
            t1 = t1,
            t2 = t2,
            dt = dt,
            flowRate = flowRate,
            power = power,
            hoursWork = hoursWork,
            infoCode = rawInfo,
            timestamp = timeStr
        )
    }

    /**
     * Parses a single line from #6 (daily log archive).
     */
    fun parseSingleDat6Line(line: String): DailyArchiveRecord? {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null

        val parts = trimmed.split(Regex("\\s+"))
        // Eleven tokens are required because temperatures are read from indices 8 and 10; tokens 4
        // to 7 are not read.
        if (parts.size < 11) return null

        val dateField = parts[0]
        if (dateField.length != 7 || !dateField.all { it.isDigit() }) return null
        if (!dateField.startsWith("0")) return null  // date field is 0YYMMDD

        // For "0240315" this gives yy 24, mm 3 and dd 15, which become "2024-03-15"; the century
        // is always taken as 20.
        val yy = dateField.substring(1, 3).toIntOrNull() ?: return null
        val mm = dateField.substring(3, 5).toIntOrNull() ?: return null
        val dd = dateField.substring(5, 7).toIntOrNull() ?: return null
        if (mm !in 1..12 || dd !in 1..31) return null

        val isoDate = "20%02d-%02d-%02d".format(yy, mm, dd)

        val rawEDay = parts[1].toDoubleOrNull() ?: 0.0
        val rawM1Day = parts[2].toDoubleOrNull() ?: 0.0
        val rawM2Day = parts[3].toDoubleOrNull() ?: 0.0

        val rawT1 = parts[8].toDoubleOrNull() ?: 0.0
        val rawTnW = parts[9].toDoubleOrNull() ?: 0.0
        val rawT2 = parts[10].toDoubleOrNull() ?: 0.0

        var rawInf = 0
        if (parts.size > 11) {
            rawInf = parts[11].toIntOrNull() ?: 0
        }

        // Daily energy is scaled by 1000 and masses by 100, so "1520" becomes 1.52; dm and dt are
        // rounded to two decimals after subtracting.
        val energyDay = Math.round(rawEDay) / 1000.0
        val m1Day = Math.round(rawM1Day) / 100.0
        val m2Day = Math.round(rawM2Day) / 100.0
        val dm = Math.round((m1Day - m2Day) * 100.0) / 100.0
        val t1 = Math.round(rawT1) / 100.0
        val t2 = Math.round(rawT2) / 100.0
        val dt = Math.round((t1 - t2) * 100.0) / 100.0
        // Each daily record is credited with a full 24 hours.
        val hoursWork = 24.0

        // Totals stay 0.0 here and are filled in only by reconstructTotals.
        return DailyArchiveRecord(
            date = isoDate,
            energyTotal = 0.0,
            energyDay = energyDay,
            m1Total = 0.0,
            m2Total = 0.0,
            dm = dm,
            t1 = t1,
            t2 = t2,
            dt = dt,
            hoursWork = hoursWork,
            infoCode = rawInf,
            recordType = "DAILY",
            m1Day = m1Day,
            m2Day = m2Day
        )
    }

    /**
     * Reconstructs historical total energy and total mass by working backwards from current totals.
     */
    fun reconstructTotals(
        records: List<DailyArchiveRecord>,
        currentEnergyTotal: Double,
        currentM1Total: Double
    ): List<DailyArchiveRecord> {
        if (records.isEmpty()) return records
        // Without a positive current energy total, records come back date-ascending with their
        // totals left untouched.
        if (currentEnergyTotal <= 0) return records.sortedBy { it.date }

        // ISO date strings sort chronologically as text, so this puts the newest day first.
        val sorted = records.sortedByDescending { it.date }
        var runningEnergy = currentEnergyTotal
        var runningM1 = currentM1Total

        val result: List<DailyArchiveRecord> = sorted.map { r ->
            val eTot = Math.round(runningEnergy * 1000.0) / 1000.0
            val m1Tot = Math.round(runningM1 * 100.0) / 100.0
            runningEnergy -= r.energyDay
            runningM1 -= r.m1Day
            r.copy(
                energyTotal = eTot,
                m1Total = m1Tot
            )
        }

        // Results are returned oldest first, whatever order the input lines had.
        return result.sortedBy { it.date }
    }

    /**
     * Parse daily archive from /#6 command.
     */
    fun parseDat6(
        rawText: String,
        maxRecords: Int = 360,
        currentEnergyTotal: Double = 0.0,
        currentM1Total: Double = 0.0
    ): List<DailyArchiveRecord> {
        val records = mutableListOf<DailyArchiveRecord>()
        val lines = rawText.lines()
        for (line in lines) {
            val rec = parseSingleDat6Line(line)
            if (rec != null) {
                records.add(rec)
                // A maxRecords of zero or less means no cap. The cap counts accepted lines in text
                // order, before any sorting.
                if (maxRecords > 0 && records.size >= maxRecords) {
                    break
                }
            }
        }
        return reconstructTotals(records, currentEnergyTotal, currentM1Total)
    }

    /**
     * Parses a single line from #5 (monthly archive).
     */
    fun parseSingleDat5Line(line: String): DailyArchiveRecord? {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null

        val parts = trimmed.split(Regex("\\s+"))
        // Only date, energy and volume are required; hours come from index 7 when present,
        // otherwise 0.
        if (parts.size < 4) return null

        val dateField = parts[0]
        if (dateField.length != 7 || !dateField.all { it.isDigit() }) return null
        if (!dateField.startsWith("0")) return null  // date field is 0YYMMDD

        val yy = dateField.substring(1, 3).toIntOrNull() ?: return null
        val mm = dateField.substring(3, 5).toIntOrNull() ?: return null
        val dd = dateField.substring(5, 7).toIntOrNull() ?: return null
        if (mm !in 1..12 || dd !in 1..31) return null

        val isoDate = "20%02d-%02d-%02d".format(yy, mm, dd)

        val rawETot = parts[1].toDoubleOrNull() ?: 0.0
        val rawM1Tot = parts[2].toDoubleOrNull() ?: 0.0
        val rawHours = if (parts.size > 7) parts[7].toDoubleOrNull() ?: 0.0 else 0.0

        // Uses the same scaling as the /#1 reading, dividing energy by 100 and volume by 10.
        val energyTotal = Math.round(rawETot) / 100.0
        val m1Total = Math.round(rawM1Tot) / 10.0

        // Monthly rows reuse the daily record type with zero temperatures and zero energyDay, and
        // dm set to m1Total.
        return DailyArchiveRecord(
            date = isoDate,
            energyTotal = energyTotal,
            energyDay = 0.0,
            m1Total = m1Total,
            m2Total = 0.0,
            dm = m1Total,
            t1 = 0.0,
            t2 = 0.0,
            dt = 0.0,
            hoursWork = rawHours,
            infoCode = 0,
            recordType = "MONTHLY"
        )
    }

    /**
     * Parse monthly archive data directly from /#5 command.
     */
    fun parseDat5(rawText: String, maxRecords: Int = 36): List<DailyArchiveRecord> {
        val records = mutableListOf<DailyArchiveRecord>()
        val lines = rawText.lines()
        for (line in lines) {
            val rec = parseSingleDat5Line(line)
            if (rec != null) {
                records.add(rec)
                if (maxRecords > 0 && records.size >= maxRecords) {
                    break
                }
            }
        }
        // Unlike parseDat6, records keep their text order and get no totals reconstruction.
        return records
    }
}
