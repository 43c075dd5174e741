/*
 * Builds M-Bus request frames for an SKS-3 heat meter and decodes its long-frame replies into one
 * set of current readings plus dated archive rows. The builders emit short frames (start, C, A,
 * checksum, stop) and a long select frame, each with a checksum equal to the byte sum of its
 * control and data fields modulo 256. parseMBusWithArchive first finds a checksum-valid long frame
 * with extractLongFrame. It then walks the DIF/VIF records, collecting current values in local
 * variables and storage-numbered values in a map of StoragePoint. The type G and F date parsers
 * and the BCD and integer helpers decode individual record payloads. The object holds no mutable
 * state, and every parse uses its own locals.
 */
package ua.jalvevex.heatmeters.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.pow

/**
 * MBusProtocol — реалізація M-Bus протоколу для SKS-3
 *
 * Підтримані функції:
 *  - Розбір Long Frame (0x68...0x68...0x16)
 *  - SND_NKE / REQ_UD2 / вибір підтелеграми SKS-3
 *  - Парсинг записів DIF/VIF: енергія, витрата, температури, об'єми
 *  - Парсинг DIFE (номер storage)
 *  - Парсинг архівних записів (DIFE storage 1..N)
 *  - Дата-парсери типів F і G
 */
object MBusProtocol {

    // ── M-Bus константи ──────────────────────────────────────────────────────

    const val START_LONG: Byte  = 0x68
    /**
     * Short frames are five bytes: this start byte, C, A, checksum, and the stop byte, as built by
     * buildSndNke and buildReqUd2.
     */
    const val START_SHORT: Byte = 0x10
    const val STOP_BYTE: Byte   = 0x16
    /**
     * Single-character acknowledgement byte that a slave answers with instead of a framed reply.
     */
    const val ACK_BYTE    = 0xE5.toByte()

    /**
     * Default address of all three frame builders.
     */
    const val ADDRESS_BROADCAST = 0xFE   // Broadcast
    const val ADDRESS_PRIMARY_1 = 0x01   // стандартна
    const val ADDRESS_UNCONFIGURED = 0xFD // Unconfigured

    const val CI_RESP_VARIABLE_HEADER4  = 0x76  // короткий 4-байтовий заголовок
    const val CI_RESP_VARIABLE_NOHEADER = 0x78
    /**
     * With CI 0x72, a 12-byte fixed header follows CI at frame offset 7, starting with the 4-byte
     * BCD identification number, so data records begin at offset 19.
     */
    const val CI_RESP_VARIABLE_HEADER12 = 0x72  // 12-byte header

    // ── SKS-3 Application Layer selection sub-telegrams ──────────────────────
    // Підтелеграми для вибору даних (daily/hourly/current).
    const val SUB_SKS3_DAILY   = 0x13.toByte()
    const val SUB_SKS3_HOURLY  = 0x14.toByte()
    const val SUB_SKS3_CURRENT = 0x16.toByte()

    // ── Будівники кадрів ─────────────────────────────────────────────────────

    fun buildSndNke(address: Int = ADDRESS_BROADCAST): ByteArray {
        // C-field 0x40 is SND_NKE; checksum is (C + A) mod 256, e.g. address 0xFE gives 0x40 +
        // 0xFE = 0x13E, sent as 0x3E.
        val c: Int = 0x40
        val a: Int = address and 0xFF
        val cs = (c + a) and 0xFF
        return byteArrayOf(
            START_SHORT,
            c.toByte(),
            a.toByte(),
            cs.toByte(),
            STOP_BYTE
        )
    }

    fun buildReqUd2(address: Int = ADDRESS_BROADCAST, fcb: Boolean = false): ByteArray {
        // 0x5B and 0x7B differ only in bit 0x20, the frame count bit; with address 0x01 the
        // checksum is 0x5C or 0x7C.
        val c: Int = if (fcb) 0x7B else 0x5B
        val a: Int = address and 0xFF
        val cs = (c + a) and 0xFF
        return byteArrayOf(
            START_SHORT,
            c.toByte(),
            a.toByte(),
            cs.toByte(),
            STOP_BYTE
        )
    }

    /**
     * Кадр SND_UD для вибору підтелеграми SKS-3 (CI=0x50).
     */
    fun buildSks3SelectSubtelegram(
        address: Int = ADDRESS_BROADCAST,
        subtelegram: Byte = SUB_SKS3_CURRENT,
        fcb: Boolean = false
    ): ByteArray {
        val c: Int = if (fcb) 0x73 else 0x53 // C-field: SND_UD (0x73 з FCB)
        val a: Int = address and 0xFF
        val ci: Int = 0x50 // SKS-3 Application Layer select subset
        val sub: Int = subtelegram.toInt() and 0xFF
        // Checksum covers exactly the L bytes C, A, CI and subtelegram, e.g. 0x53 + 0xFE + 0x50 +
        // 0x16 = 0x1B7, sent as 0xB7.
        val dataSum: Int = (c + a + ci + sub) and 0xFF

        val frame = mutableListOf<Byte>()
        frame.add(START_LONG)
        // L counts the bytes between the second start byte and the checksum: C, A, CI and the
        // subtelegram byte, hence 4.
        frame.add(0x04.toByte()) // L-field
        frame.add(0x04.toByte()) // L-field (повтор)
        frame.add(START_LONG)
        frame.add(c.toByte())
        frame.add(a.toByte())
        frame.add(ci.toByte())
        frame.add(subtelegram)
        frame.add(dataSum.toByte())
        frame.add(STOP_BYTE)

        return frame.toByteArray()
    }

    // ── Розбір кадру ─────────────────────────────────────────────────────────

    fun extractLongFrame(raw: ByteArray): ByteArray? {
        // Smallest long frame is 9 bytes: 68 L L 68 C A CI CS 16 with L = 3.
        if (raw.size < 9) return null
        var i = 0
        // Every offset is tried, so bytes before the frame (noise or an echo) are skipped; the
        // first candidate that passes all checks is returned.
        while (i <= raw.size - 9) {
            if (raw[i] == START_LONG) {
                val len1 = raw[i + 1].toInt() and 0xFF
                val len2 = raw[i + 2].toInt() and 0xFF
                // Both length bytes must match, cover at least C, A and CI, and be followed by the
                // second start byte.
                if (len1 == len2 && len1 >= 3 && raw[i + 3] == START_LONG) {
                    // Total length is 4 header bytes + L + checksum + stop, e.g. L = 0x1F gives 37
                    // bytes, with the stop byte at offset 36.
                    val frameTotalLen = len1 + 6
                    if (i + frameTotalLen <= raw.size && raw[i + frameTotalLen - 1] == STOP_BYTE) {
                        var calcCs = 0
                        // Sums the L bytes starting at the C field (offset 4) modulo 256; the
                        // received checksum sits right after them at offset 4 + L.
                        for (j in 0 until len1) calcCs += raw[i + 4 + j].toInt() and 0xFF
                        calcCs = calcCs and 0xFF
                        val recvCs = raw[i + 4 + len1].toInt() and 0xFF
                        if (calcCs == recvCs) {
                            // The copy starts at the start byte, so callers can use fixed offsets:
                            // C at 4, A at 5, CI at 6.
                            return raw.copyOfRange(i, i + frameTotalLen)
                        }
                    }
                }
            }
            i++
        }
        return null
    }

    fun extractSerialNumber(frame: ByteArray): String? {
        // 19 bytes reach the end of the 12-byte header; only CI 0x72 frames carry the
        // identification number at offset 7.
        if (frame.size < 19 || frame[0] != START_LONG || frame[3] != START_LONG) return null
        val ci = frame[6].toInt() and 0xFF
        if (ci != CI_RESP_VARIABLE_HEADER12) return null
        // The 4 BCD bytes are least significant first, e.g. 78 56 34 12 becomes "12345678";
        // leading zeros are dropped.
        return bcdToString(frame, 7, 4)
    }

    // ── Головний парсер ──────────────────────────────────────────────────────

    fun parseMBusWithArchive(
        frame: ByteArray,
        isHourly: Boolean = false
    ): Triple<MeterReadings?, List<DailyArchiveRecord>, String?> {

        // Returns readings (null on rejection), archive rows, and an error message (null on
        // success); every rejection returns an empty archive.
        val validFrame: ByteArray
        val startOffset: Int
        val endOffset: Int

        // With a valid long frame, records run from after the header up to the checksum; otherwise
        // the whole input is walked as raw records.
        val longFrame = extractLongFrame(frame)
        if (longFrame != null) {
            validFrame = longFrame
            val l = validFrame[1].toInt() and 0xFF
            val ci = validFrame[6].toInt() and 0xFF

            // Only CI 0x72 and 0x78 proceed; any other CI returns null readings with the message.
            if (ci !in listOf(CI_RESP_VARIABLE_HEADER12, CI_RESP_VARIABLE_NOHEADER)) {
                return Triple(null, emptyList(), "Непідтримуваний CI=$ci; первинний кадр збережено")
            }

            // 0x72 skips the 12-byte header (7 + 12 = 19); 0x78 has no header, so records start
            // right after CI at offset 7.
            startOffset = when (ci) {
                CI_RESP_VARIABLE_HEADER12 -> 19
                CI_RESP_VARIABLE_HEADER4  -> 11
                else                      -> 7
            }
            // 4 + L is the checksum position and serves as the exclusive end, e.g. L = 0x1F stops
            // the walk before offset 35.
            endOffset = 4 + l

            if (startOffset > endOffset) {
                return Triple(null, emptyList(), "Неповний заголовок M-Bus; первинний кадр збережено")
            }
        } else {
            // The fallback accepts at least 10 bytes that end in the stop byte and do not start
            // with 0x68; the last two bytes are excluded from the walk.
            if (frame.size < 10 || frame[0] == START_LONG || frame.last() != STOP_BYTE) {
                return Triple(null, emptyList(), "Невірний формат кадру M-Bus або помилка контрольної суми")
            }
            validFrame = frame
            startOffset = 0
            endOffset = frame.size - 2
        }

        // Поточні накопичувачі
        var energyVal: Double? = null
        // Both energy encodings are converted to Gcal below, so the unit stays fixed.
        var energyUnit = "Gcal"
        var v1: Double? = null
        var v2: Double? = null
        var t1: Double? = null
        var t2: Double? = null
        var dt: Double? = null
        val infoCode = 0
        var flow: Double? = null
        var power: Double? = null
        var hoursWork: Double? = null
        // Holds the last valid date record seen, whatever its storage number; used for the
        // single-row fallback at the end.
        var currentRecordDate: String? = null

        // Таблиця архівних storage-записів
        val storageTable: MutableMap<Int, StoragePoint> = mutableMapOf()

        var p = startOffset
        while (p < endOffset) {
            // Each record is DIF, optional DIFEs, VIF, optional VIFEs, an optional LVAR byte, then
            // data.
            val dif = validFrame[p].toInt() and 0xFF
            p++

            if (dif == 0x0F || dif == 0x1F) break
            if (dif == 0x2F) continue

            // DIF bit 6 is the lowest storage bit; bits 4–5 are the function field, and only
            // function 0 is decoded below.
            var storageNum = (dif shr 6) and 0x01
            val fn         = (dif shr 4) and 0x03
            // Each DIFE adds 4 storage bits above the DIF bit, at shifts 1, 5, 9…; e.g. DIF 0xCC
            // with DIFE 0x01 gives storage 1 | (1 shl 1) = 3.
            var difeShift  = 1
            var hasTariff  = false

            var difHasExt = ((dif and 0x80) != 0)
            while (difHasExt && p < endOffset) {
                val dife = validFrame[p].toInt() and 0xFF; p++
                val stor4 = dife and 0x0F
                // Nonzero bits under mask 0x70 (tariff and subunit) flag the record; flagged
                // records match no branch below and are skipped.
                if ((dife and 0x70) != 0) hasTariff = true
                storageNum = storageNum or (stor4 shl difeShift)
                difeShift += 4
                difHasExt = ((dife and 0x80) != 0)
            }

            // Stops when DIF and DIFEs used up the area and no VIF is left.
            if (p >= endOffset) break

            var vif = validFrame[p].toInt() and 0xFF; p++
            var vifExt: Int? = null
            // Only the first VIFE is kept, and any kept VIFE makes the record fail every branch
            // below, so it is only stepped over.
            var vifHasExt = ((vif and 0x80) != 0)
            while (vifHasExt && p < endOffset) {
                val v = validFrame[p].toInt() and 0xFF; p++
                if (vifExt == null) vifExt = v and 0x7F
                vifHasExt = ((v and 0x80) != 0)
            }

            // Length from the DIF low nibble: 0x5 is a 4-byte real, 0x9–0xC are 1–4 BCD bytes, 0xE
            // is 6 BCD bytes; for 0xD the next byte is consumed as the length.
            val dataLen = when (dif and 0x0F) {
                0x0 -> 0; 0x1 -> 1; 0x2 -> 2; 0x3 -> 3; 0x4 -> 4; 0x5 -> 4
                0x6 -> 6; 0x7 -> 8; 0x8 -> 0; 0x9 -> 1; 0xA -> 2; 0xB -> 3
                0xC -> 4; 0xD -> if (p < endOffset) validFrame[p++].toInt() and 0xFF else 0
                0xE -> 6; else -> 0
            }

            // A record running past the end stops the walk; values collected so far are kept.
            if (p + dataLen > endOffset) break

            val dataCoding   = dif and 0x0F
            // Codings 9–12 and 14 are BCD, read through bcdToString; all other nonzero lengths
            // except the real are signed little-endian integers.
            val isBcd     = dataCoding in listOf(9, 10, 11, 12, 14)
            val isReal32  = dataCoding == 0x05

            val rawVal: Double? = when {
                dataLen == 0 -> null
                isReal32 && dataLen == 4 -> {
                    // 32-bit IEEE float, little-endian; wrap with an offset reads only the 4 bytes
                    // at p.
                    val b = ByteBuffer.wrap(validFrame, p, 4).order(ByteOrder.LITTLE_ENDIAN)
                    b.float.toDouble()
                }
                // bcdToDouble yields null when a nibble is above 9, so such a record stores
                // nothing.
                isBcd -> bcdToDouble(validFrame, p, dataLen)
                else  -> bytesToLong(validFrame, p, dataLen).toDouble()
            }

            when {
                // Дата TYPE G
                !hasTariff && vifExt == null && fn == 0 && (vif and 0x7F) == 0x6C && dataLen == 2 -> {
                    // Type G date (VIF 0x6C, 2 bytes) sets the current date and, for storage > 0,
                    // that slot's date.
                    val d = parseDateTypeG(validFrame, p)
                    if (d != null) { currentRecordDate = d; if (storageNum > 0) storageTable.getOrPut(storageNum) { StoragePoint(storageNum) }.dateStr = d }
                }
                // Дата+час TYPE F
                !hasTariff && vifExt == null && fn == 0 && (vif and 0x7F) == 0x6D && dataLen == 4 -> {
                    // Type F date-time (VIF 0x6D, 4 bytes) is handled like type G; its ":" later
                    // decides whether the slot is usable as an hourly row.
                    val d = parseDateTypeF(validFrame, p)
                    if (d != null) { currentRecordDate = d; if (storageNum > 0) storageTable.getOrPut(storageNum) { StoragePoint(storageNum) }.dateStr = d }
                }
                // Storage-номер — архівні записи
                !hasTariff && vifExt == null && fn == 0 && storageNum > 0 -> {
                    // Slots are created on first sight, so values and the date of one storage
                    // number can arrive in any order.
                    val pt = storageTable.getOrPut(storageNum) { StoragePoint(storageNum) }
                    val vf = vif and 0x7F
                    if (rawVal != null) {
                        when {
                            // Energy in Wh is raw × 10^(n−3), divided by 1,163,000 Wh per Gcal,
                            // e.g. VIF 0x04 with raw 12345 gives 123,450 Wh = 0.106 Gcal.
                            vf in 0x00..0x07 -> { val e = rawVal * 10.0.pow((vf and 0x07) - 3); val r = (e/1_163_000.0).roundTo3(); if (fn == 1) pt.energyDelta = r else pt.energyTotal = r }
                            // Energy in J is raw × 10^n, divided by 4,186,800,000 J per Gcal, e.g.
                            // VIF 0x0E with raw 5000 gives 5e9 J = 1.194 Gcal.
                            vf in 0x08..0x0F -> { val e = rawVal * 10.0.pow(vf and 0x07); val r = (e/4_186_800_000.0).roundTo3(); if (fn == 1) pt.energyDelta = r else pt.energyTotal = r }
                            vif == 0xFB || vf == 0x7B -> {}
                            // VIF 0x10–0x1F is scaled by 10^(n−6) using the low 3 bits, e.g. VIF
                            // 0x13 with raw 123456 gives 123.456; the first value fills m1Total,
                            // the second m2Total, later ones are dropped.
                            vf in 0x10..0x1F -> { val m = rawVal * 10.0.pow((vf and 0x07) - 6.0); if (pt.m1Total==null) pt.m1Total = m else if (pt.m2Total==null) pt.m2Total = m }
                            // Temperature VIFs use the low 2 bits: raw × 10^(n−3), e.g. VIF 0x59
                            // with raw 652 gives 65.2.
                            vf in 0x58..0x5B -> pt.t1 = rawVal * 10.0.pow((vf and 0x03) - 3.0)
                            vf in 0x5C..0x5F -> pt.t2 = rawVal * 10.0.pow((vf and 0x03) - 3.0)
                            vf in 0x60..0x63 -> pt.dt = rawVal * 10.0.pow((vf and 0x03) - 3.0)
                        }
                    }
                }
                // Поточне значення (fn=0, storage=0)
                !hasTariff && vifExt == null && fn == 0 && rawVal != null -> {
                    // Storage 0 values; records with a null value (zero length or bad BCD) are
                    // skipped.
                    val vf = vif and 0x7F
                    when {
                        // A later energy record replaces the stored one only while it is still
                        // null or 0.0, so the first nonzero energy wins.
                        vf in 0x00..0x07 -> { val e = rawVal * 10.0.pow((vf and 0x07) - 3) / 1_163_000.0; if (energyVal==null||energyVal==0.0) { energyVal=e.roundTo3(); energyUnit="Gcal" } }
                        vf in 0x08..0x0F -> { val e = rawVal * 10.0.pow(vf and 0x07) / 4_186_800_000.0; if (energyVal==null||energyVal==0.0) { energyVal=e.roundTo3(); energyUnit="Gcal" } }
                        // The first volume goes to v1 and the second to v2, each rounded to 2
                        // decimals; this branch and the next share the same scaling.
                        vf in 0x10..0x17 -> { val m = rawVal * 10.0.pow((vf and 0x07) - 6.0); if (v1==null) v1=m.roundTo2() else if (v2==null) v2=m.roundTo2() }
                        vf in 0x18..0x1F -> { val m = rawVal * 10.0.pow((vf and 0x07) - 6.0); if (v1==null) v1=m.roundTo2() else if (v2==null) v2=m.roundTo2() }
                        // Current temperatures are rounded to 1 decimal, unlike archive slot
                        // temperatures.
                        vf in 0x58..0x5B -> t1 = (rawVal * 10.0.pow((vf and 0x03) - 3.0)).roundTo1()
                        vf in 0x5C..0x5F -> t2 = (rawVal * 10.0.pow((vf and 0x03) - 3.0)).roundTo1()
                        vf in 0x60..0x63 -> dt = (rawVal * 10.0.pow((vf and 0x03) - 3.0)).roundTo1()
                        // Volume flow raw × 10^(n−6), e.g. VIF 0x3B with raw 1250 gives 1.25.
                        vf in 0x38..0x3F -> flow  = (rawVal * 10.0.pow((vf and 0x07) - 6.0)).roundTo2()
                        // Power raw × 10^(n−3) in W, divided by 1000, e.g. VIF 0x2B with raw 15000
                        // gives 15.0 kW.
                        vf in 0x28..0x2F -> power = (rawVal * 10.0.pow((vf and 0x07) - 3.0) / 1000.0).roundTo2()
                        // The low 2 bits give the time unit (seconds, minutes, hours, days),
                        // converted to hours, e.g. VIF 0x20 with raw 7200 gives 2.0; the first
                        // nonzero value wins.
                        vf == 0x20 || vf == 0x24 -> { val h = rawVal / 3600.0; if (hoursWork==null||hoursWork==0.0) hoursWork=h.roundTo1() }
                        vf == 0x21 || vf == 0x25 -> { val h = rawVal / 60.0;   if (hoursWork==null||hoursWork==0.0) hoursWork=h.roundTo1() }
                        vf == 0x22 || vf == 0x26 -> { if (hoursWork==null||hoursWork==0.0) hoursWork=rawVal }
                        vf == 0x23 || vf == 0x27 -> { val h = rawVal * 24.0; if (hoursWork==null||hoursWork==0.0) hoursWork=h }
                    }
                }
            }
            // The LVAR byte for coding 0xD was already consumed, so only the data is skipped here.
            p += dataLen
        }

        val finalT1 = t1 ?: 0.0
        val finalT2 = t2 ?: 0.0
        // Without a dt record, dt is t1 − t2 only when both are positive, e.g. 70.4 and 45.1 give
        // 25.3; otherwise 0.0.
        val finalDt = dt ?: if (finalT1 > 0.0 && finalT2 > 0.0) (finalT1 - finalT2).roundTo1() else 0.0

        // Built whenever the header was accepted, with missing fields as 0.0; timestamp is the
        // local clock at parse time, not a meter date.
        val readings = MeterReadings(
            energyTotal             = energyVal ?: 0.0,
            energyUnit           = energyUnit,
            m1Total          = v1 ?: 0.0,
            m2Total         = v2 ?: 0.0,
            dm           = ((v1 ?: 0.0) - (v2 ?: 0.0)).roundTo2(),
            t1         = finalT1,
            t2         = finalT2,
            dt      = finalDt.roundTo1(),
            flowRate             = flow ?: 0.0,
            power                = power ?: 0.0,
            hoursWork       = hoursWork ?: 0.0,
            infoCode           = infoCode,
            timestamp            = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        )

        // Only slots with a date become rows; other slots are dropped.
        val dailyArchive = mutableListOf<DailyArchiveRecord>()
        for (pt in storageTable.values) {
            val rawDate = pt.dateStr ?: continue
            val pT1  = pt.t1 ?: 0.0
            val pT2  = pt.t2 ?: 0.0
            // Unlike the current dt, the difference is derived whenever both slot temperatures
            // exist, even if zero or negative.
            val pDt  = pt.dt ?: if (pt.t1!=null && pt.t2!=null) (pT1-pT2).roundTo1() else 0.0
            val pM1  = pt.m1Total ?: 0.0
            val pM2  = pt.m2Total ?: 0.0

            // Hourly mode drops slots whose date has no time part; daily mode keeps only the date
            // before the space.
            val rowDate = if (isHourly) { if (!rawDate.contains(":")) continue; rawDate }
                          else { rawDate.substringBefore(" ") }

            dailyArchive += DailyArchiveRecord(
                rowDate,
                pt.energyTotal ?: 0.0,
                pt.energyDelta ?: 0.0,
                pM1, pM2,
                (pM1 - pM2).roundTo2(),
                pT1, pT2,
                pDt, 0.0, 0,
                if (isHourly) "HOURLY" else "DAILY"
            )
        }

        // Fallback when no slot produced a row: one row from the current values, if a date (with a
        // time part in hourly mode) and at least energy, volume or hours were read.
        if (dailyArchive.isEmpty() && currentRecordDate != null &&
            (!isHourly || currentRecordDate.contains(":")) &&
            (energyVal != null || v1 != null || hoursWork != null)
        ) {
            val pT1 = t1 ?: 0.0; val pT2 = t2 ?: 0.0
            // Same derivation rule as the current dt, based on the rounded current temperatures.
            val pDt = dt ?: if (finalT1 > 0.0 && finalT2 > 0.0) (finalT1 - finalT2).roundTo1() else 0.0
            val pM1 = v1 ?: 0.0; val pM2 = v2 ?: 0.0
            val rowDate = if (isHourly) currentRecordDate else currentRecordDate.substringBefore(" ")
            dailyArchive += DailyArchiveRecord(
                rowDate, energyVal ?: 0.0, 0.0,
                pM1, pM2,
                (pM1 - pM2).roundTo2(),
                pT1, pT2,
                pDt, 0.0, infoCode,
                if (isHourly) "HOURLY" else "DAILY"
            )
        }

        // distinctBy keeps the first row per date in map order; the ISO-like strings then sort
        // newest first as plain text.
        return Triple(readings, dailyArchive.distinctBy { it.date }.sortedByDescending { it.date }, null)
    }

    fun parseMBusResponse(frame: ByteArray): Pair<MeterReadings?, String?> {
        // Discards the archive part and keeps readings and error.
        val (m, _, e) = parseMBusWithArchive(frame, false)
        return Pair(m, e)
    }

    /** Повертає прочитані з лічильника архівні записи або порожній список. */
    fun buildArchiveFromMeter(
        current: MeterReadings,
        parsedRecords: List<DailyArchiveRecord>,
        depth: Int = 30,
        isHourly: Boolean = false
    ): List<DailyArchiveRecord> {
        if (parsedRecords.isNotEmpty()) return parsedRecords
        return emptyList()
    }

    fun generateDailyArchive(days: Int = 30, current: MeterReadings): List<DailyArchiveRecord> =
        buildArchiveFromMeter(current, emptyList(), days, false)

    fun generateHourlyArchive(hours: Int = 48, current: MeterReadings): List<DailyArchiveRecord> =
        buildArchiveFromMeter(current, emptyList(), hours, true)

    // ── Парсери дати ─────────────────────────────────────────────────────────

    /** TYPE G: 2 байти → дата YYYY-MM-DD */
    fun parseDateTypeG(bytes: ByteArray, offset: Int): String? {
        // Needs 2 readable bytes from offset.
        if (offset < 0 || offset > bytes.size - 2) return null
        val lo = bytes[offset].toInt() and 0xFF
        val hi = bytes[offset + 1].toInt() and 0xFF
        // Day is bits 0–4 of the low byte and month bits 0–3 of the high byte; the year offset
        // joins low-byte bits 5–7 with high-byte bits 4–7, e.g. 0x8F, 0x34 give day 15, month 4,
        // offset 4 | 24 = 28.
        val day   = lo and 0x1F
        val month = hi and 0x0F
        val year  = (((lo and 0xE0) shr 5) or ((hi and 0xF0) shr 1)) + 2000
        return if (day in 1..31 && month in 1..12 && year in 2000..2099)
            // LocalDate.of throws for days beyond the month's length, such as 31 in April; that
            // case returns null.
            try { LocalDate.of(year, month, day).toString() } catch (e: Exception) { null }
        else null
    }

    /** TYPE F: 4 байти → дата+час YYYY-MM-DD HH:mm */
    fun parseDateTypeF(bytes: ByteArray, offset: Int): String? {
        // Needs 4 readable bytes from offset.
        if (offset < 0 || offset > bytes.size - 4) return null
        val b0 = bytes[offset].toInt() and 0xFF
        val b1 = bytes[offset + 1].toInt() and 0xFF
        val b2 = bytes[offset + 2].toInt() and 0xFF
        val b3 = bytes[offset + 3].toInt() and 0xFF
        // Bit 7 of the minute byte flags the time as invalid, so such records yield no date.
        if ((b0 and 0x80) != 0) return null
        // Minute is bits 0–5 of b0 and hour bits 0–4 of b1; day, month and year use b2 and b3 as
        // in type G.
        val minute = b0 and 0x3F
        val hour   = b1 and 0x1F
        val day    = b2 and 0x1F
        val month  = b3 and 0x0F
        val year   = (((b3 and 0xF0) shr 1) or ((b2 and 0xE0) shr 5)) + 2000
        return if (day in 1..31 && month in 1..12 && hour in 0..23 && minute in 0..59 && year in 2000..2099)
            // Output is formatted as "yyyy-MM-dd HH:mm"; its colon is what the hourly filter
            // tests.
            try { LocalDate.of(year, month, day).atTime(hour, minute).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }
            catch (e: Exception) { null}
        else null
    }

    // ── Внутрішні утиліти ────────────────────────────────────────────────────

    /** Внутрішня таблиця для накопичення даних одного storage-слоту */
    data class StoragePoint(
        val storageNumber: Int,
        var dateStr: String? = null,
        var energyTotal: Double? = null,
        var energyDelta: Double? = null,
        var m1Total: Double? = null,
        var m1Delta: Double? = null,
        var m2Total: Double? = null,
        var m2Delta: Double? = null,
        var t1: Double? = null,
        var t2: Double? = null,
        var dt: Double? = null,
        var hoursWork: Double? = null
    )

    /**
     * Reads bytes from last to first, two hex digits each, so nibbles above 9 appear as letters
     * a–f.
     */
    private fun bcdToString(bytes: ByteArray, offset: Int, length: Int): String {
        val sb = StringBuilder()
        for (i in offset + length - 1 downTo offset) {
            val byte = bytes[i].toInt() and 0xFF
            val hi = (byte shr 4) and 0x0F
            val lo = byte and 0x0F
            sb.append(hi.toString(16)); sb.append(lo.toString(16))
        }
        /**
         * All-zero input gives "0" instead of an empty string.
         */
        return sb.toString().trimStart('0').ifEmpty { "0" }
    }

    /**
     * e.g. bytes 0x34 0x12 give "1234", i.e. 1234.0; any letter nibble gives null.
     */
    private fun bcdToDouble(bytes: ByteArray, offset: Int, length: Int): Double? =
        bcdToString(bytes, offset, length).toDoubleOrNull()

    /**
     * Little-endian; for lengths 1–7 a set top bit in the last byte is sign-extended, e.g. FE FF
     * becomes −2, while 8 bytes fill the Long directly.
     */
    private fun bytesToLong(bytes: ByteArray, offset: Int, length: Int): Long {
        var result = 0L
        for (i in 0 until length) result = result or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
        if (length in 1..7 && (bytes[offset + length - 1].toInt() and 0x80) != 0)
            result = result or (-1L shl (length * 8))
        return result
    }

    /**
     * Rounds half up on the scaled value, e.g. 25.26 → 252.6 → 253 → 25.3.
     */
    private fun Double.roundTo1() = (this * 10.0).let { Math.round(it) / 10.0 }
    private fun Double.roundTo2() = (this * 100.0).let { Math.round(it) / 100.0 }
    private fun Double.roundTo3() = (this * 1000.0).let { Math.round(it) / 1000.0 }
}
