/*
 * Builds the ASCII sign-on and acknowledgement frames of an IEC 62056-21 style optical exchange
 * and turns the meter's text readout into a ReadoutResult. parseIdentBaudrate takes the baud
 * character from the identification line, and buildAck sends such a character back. parseDataset
 * first collects every tag/value match into a map. It then looks for each quantity in an ordered
 * list of tags, takes the first tag present and rounds its value. Archive parsing is handed to
 * Multical66Protocol.
 */
package ua.jalvevex.heatmeters.protocol

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

object Iec62056Protocol {
    /**
     * Maps the baud character of an identification line to its rate; characters outside '0'..'6'
     * fall back to 300 at the caller.
     */
    val BAUD_CHAR_MAP = mapOf(
        '0' to 300,
        '1' to 600,
        '2' to 1200,
        '3' to 2400,
        '4' to 4800,
        '5' to 9600,
        '6' to 19200
    )

    /**
     * Wraps the serial between "/?" and "!" and ends the frame with CRLF.
     */
    fun buildSignon(serialNumber: String = ""): ByteArray {
        return "/?${serialNumber}!\r\n".toByteArray(Charsets.US_ASCII)
    }

    /**
     * Cuts the line at its first '/' and reads the character at index 4; for example "/ABC5XYZ"
     * gives '5', which maps to 9600. A line with no slash, fewer than five characters or an
     * unknown character yields 300.
     */
    fun parseIdentBaudrate(identLine: String): Int {
        val idx = identLine.indexOf('/')
        if (idx == -1) return 300
        val clean = identLine.substring(idx).trim()
        if (clean.length >= 5) {
            val c = clean[4]
            return BAUD_CHAR_MAP[c] ?: 300
        }
        return 300
    }

    /**
     * Sends the ASCII ACK control byte, then '0', the baud character and '0', ending with CRLF;
     * the default '2' maps to 1200.
     */
    fun buildAck(baudChar: Char = '2'): ByteArray {
        return "\u00060${baudChar}0\r\n".toByteArray(Charsets.US_ASCII)
    }

    fun parseDataset(dataStr: String, identStr: String, archiveType: ArchiveType = ArchiveType.DAILY, archiveDepth: Int = 30): ReadoutResult {
        val pattern = Pattern.compile("")
        val matcher = pattern.matcher(dataStr)
        val rawTags = mutableMapOf<String, Pair<Double?, String>>()
        val allMatches = mutableListOf<Pair<String, String>>()

        // Group 1 is upper-cased and used as the tag. Group 2 is split, its first part parsed as a
        // number and its second part kept as the unit. A repeated tag keeps only its last value,
        // but allMatches keeps every match in order.
        while (matcher.find()) {
            val tag = matcher.group(1)?.uppercase() ?: ""
            val rawVal = matcher.group(2) ?: ""
            allMatches.add(Pair(tag, rawVal))

            val parts = rawVal.split(*charArrayOf())
            val valStr = parts[0].trim()
            val unitStr = if (parts.size > 1) parts[1].trim() else ""
            val numVal = valStr.toDoubleOrNull()
            rawTags[tag] = Pair(numVal, unitStr)
        }

        val upperIdent = identStr.uppercase()
        val model = when {
            "" in upperIdent || "" in upperIdent || "" in upperIdent -> "MULTICAL 66-C"
            "" in upperIdent || "" in upperIdent || "" in upperIdent || "" in upperIdent -> ""
            "" in upperIdent || "" in upperIdent -> ""
            else -> "" + identStr.take(12) + ")"
        }

        var serialNo = ""
        // The first listed tag with a numeric value wins and is cut to a whole number, so 1234.0
        // becomes "1234".
        for (stag in listOf("0.0", "0.0.0", "", "SERIAL", "", "FABR")) {
            if (rawTags.containsKey(stag)) {
                val v = rawTags[stag]?.first
                if (v != null) {
                    serialNo = v.toLong().toString()
                    break
                }
            }
        }
        // The fallback uses the value of the first match only, and only if it is at least four
        // digits long.
        if (serialNo.isEmpty() && allMatches.isNotEmpty()) {
            val fallback = allMatches[0].second.split(*charArrayOf())[0].trim()
            if (fallback.all { it.isDigit() } && fallback.length >= 4) serialNo = fallback
        }

        var energyVal = 0.0
        var energyUnit = "Gcal"
        for (etag in listOf("6.8", "6.8.0", "", "", "", "")) {
            if (rawTags.containsKey(etag)) {
                energyVal = rawTags[etag]?.first ?: 0.0
                energyUnit = rawTags[etag]?.second ?: ""
                val uLow = energyUnit.lowercase()
                // Values in other energy units are converted to Gcal
                when {
                    "" in uLow -> {
                        // The unit is rescaled by a fixed factor and rounded to three decimals: 10
                        // × 0.859845 = 8.59845, which becomes 8.598.
                        energyVal = Math.round(energyVal * 0.859845 * 1000.0) / 1000.0
                        energyUnit = "Gcal"
                    }
                    "" in uLow -> {
                        energyVal = Math.round(energyVal * 0.238846 * 1000.0) / 1000.0
                        energyUnit = "Gcal"
                    }
                    else -> {
                        energyVal = Math.round(energyVal * 1000.0) / 1000.0
                        // If no energy tag is found, the value stays 0.0 and the unit stays Gcal.
                        if (energyUnit.isEmpty()) energyUnit = "Gcal"
                    }
                }
                break
            }
        }

        var m1 = 0.0
        for (mtag in listOf("6.26", "6.26.0", "", "MASS1", "")) {
            if (rawTags.containsKey(mtag)) {
                m1 = Math.round((rawTags[mtag]?.first ?: 0.0) * 100.0) / 100.0
                break
            }
        }
        var m2 = 0.0
        for (mtag in listOf("6.27", "6.27.0", "", "MASS2", "")) {
            if (rawTags.containsKey(mtag)) {
                m2 = Math.round((rawTags[mtag]?.first ?: 0.0) * 100.0) / 100.0
                break
            }
        }

        var t1 = 0.0
        for (tag in listOf("6.4", "6.4.0", "")) {
            if (rawTags.containsKey(tag)) {
                t1 = Math.round((rawTags[tag]?.first ?: 0.0) * 10.0) / 10.0
                break
            }
        }
        var t2 = 0.0
        for (tag in listOf("6.5", "6.5.0", "")) {
            if (rawTags.containsKey(tag)) {
                t2 = Math.round((rawTags[tag]?.first ?: 0.0) * 10.0) / 10.0
                break
            }
        }

        // Difference is computed only when both temperatures are positive, e.g. 70.4 − 50.1 =
        // 20.3; a listed tag overrides it, but a non-numeric tag value keeps the computed one.
        var dt = if (t1 > 0 && t2 > 0) Math.round((t1 - t2) * 10.0) / 10.0 else 0.0
        for (tag in listOf("6.9", "6.9.0", "", "")) {
            if (rawTags.containsKey(tag)) {
                dt = rawTags[tag]?.first ?: dt
                dt = Math.round(dt * 10.0) / 10.0
                break
            }
        }

        var flow = 0.0
        for (tag in listOf("6.28", "", "", "", "")) {
            if (rawTags.containsKey(tag)) {
                flow = Math.round((rawTags[tag]?.first ?: 0.0) * 100.0) / 100.0
                break
            }
        }

        var hours = 0.0
        for (tag in listOf("6.31", "6.31.0", "6.29", "6.29.0", "", "TRUN", "TIME", "HOURS")) {
            if (rawTags.containsKey(tag)) {
                // Rounded to whole hours: 1234.6 becomes 1235.0.
                hours = Math.round(rawTags[tag]?.first ?: 0.0).toDouble()
                break
            }
        }

        // Stamped with the device clock at parse time, not a time read from the meter.
        val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // Archive records are parsed when the model or the data points to the 66 family, or when
        // any single line parses as an archive line. Otherwise the list is empty.
        val archiveRecords = if (model.contains("66") || dataStr.contains("/#6")) {
            Multical66Protocol.parseDat6(dataStr, archiveDepth, energyVal, m1)
        } else if (dataStr.lines().any { Multical66Protocol.parseSingleDat6Line(it) != null }) {
            Multical66Protocol.parseDat6(dataStr, archiveDepth, energyVal, m1)
        } else {
            emptyList()
        }

        val readings = MeterReadings(
            energyTotal = energyVal,
            energyUnit = energyUnit,
            m1Total = m1,
            m2Total = m2,
            dm = Math.round((m1 - m2) * 100.0) / 100.0,
            t1 = t1,
            t2 = t2,
            dt = dt,
            flowRate = flow,
            power = 0.0,
            hoursWork = hours,
            infoCode = 0,
            timestamp = timeStr
        )

        // success is set to true whatever was found; missing quantities show up only as zeros or
        // empty strings.
        return ReadoutResult(
            success = true,
            serialNumber = serialNo,
            model = model,
            protocol = "",
            readings = readings,
            archiveRecords = archiveRecords,
            archiveType = archiveType
        )
    }
}
