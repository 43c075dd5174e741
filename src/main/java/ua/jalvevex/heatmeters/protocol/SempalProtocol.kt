/*
 * Parses a multi-line text report from a Sempal (СВТУ) heat meter into a header, current readings
 * and a list of archive records. parseTextReport first scans the opening lines for the model and
 * serial number. It then walks every line: summary lines set the cumulative totals, and lines that
 * start with a date become DailyArchiveRecord entries, using extractNumbers for the values and
 * normalizeDate for the date. The final readings take their totals from a summary line or, failing
 * that, from sums over the records, plus the temperatures and hours of the last data row. The
 * object holds no state between calls.
 */
package ua.jalvevex.heatmeters.protocol

import java.time.LocalDate
import java.time.LocalTime
import java.util.regex.Pattern
import kotlin.math.min

object SempalProtocol {
    const val DEFAULT_BAUD_RATE = 9600
    const val ALT_BAUD_RATE = 19200
    
    // Команда запроса текстового отчета
    val CMD_READ_REPORT = byteArrayOf(0x0D, 0x52, 0x0D) // <CR>R<CR>
    
    // Команда запроса текущих данных
    val CMD_READ_CURRENT = byteArrayOf(0x0D, 0x43, 0x0D) // <CR>C<CR>
    
    val CMD_PROMPT = byteArrayOf(0x0D, 0x0A) // <CR><LF>

    /**
     * parseTextReport fills model, serialNumber and reportDate; reportType is never passed here,
     * so it keeps its default.
     */
    data class SempalReportHeader(
        val model: String = "СВТУ-10М",
        val serialNumber: String = "",
        val reportDate: String = "",
        val reportType: String = "Добовий"
    )

    data class SempalReadoutResult(
        val header: SempalReportHeader,
        val readings: MeterReadings,
        val records: List<DailyArchiveRecord>
    )

    /**
     * Парсит многострочный текстовый отчет от СВТУ.
     * Формат обычно:
     * СВТУ-10М   N123456
     * Отчет: Добовий
     * Дата      Q(Гкал)  V1(м3)  V2(м3)  M1(т)   M2(т)   T1      T2      DT      Q1      Q2      Q3      Часов
     * 2025-04-06 0.9536  74.974  74.192  24.559  250.628 40.120  27.528  12.592  0.9536  0      0      24
     */
    fun parseTextReport(reportText: String): SempalReadoutResult? {
        // Returns null for blank input, and further down also when no data row could be parsed.
        if (reportText.isBlank()) return null

        val lines = reportText.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        if (lines.isEmpty()) return null

        var reportDate = ""
        var model = "СВТУ-10М"
        var serialNumber = ""
        
        // Суммарные значения (кумулятивные с начала эксплуатации)
        var energyTotal = 0.0
        var m1Total = 0.0
        var m2Total = 0.0
        var v1Total = 0.0
        var v2Total = 0.0
        
        // Последние значения температур и мощности
        var latestT1 = 0.0
        var latestT2 = 0.0
        var latestPower = 0.0
        var latestHoursWork = 0.0

        val records = mutableListOf<DailyArchiveRecord>()
        
        // Паттерны для извлечения заголовка
        val serialRegex = Pattern.compile("(?:СВТУ|SVTU|СЕМПАЛ|SEMPAL)[\\w\\s\\-\\(\\)]{1,20}?(?:N|№|SN|S/N)?[:\\s]*([\\d]{3,10})", Pattern.CASE_INSENSITIVE)
        val genericSerialRegex = Pattern.compile("(?:N|№|SN|S/N)[:\\s]*([\\d]{3,10})", Pattern.CASE_INSENSITIVE)
        
        // Ищем серийный номер и модель можно из первых строк
        for (i in 0 until min(15, lines.size)) {
            val line = lines[i]
            val upperLine = line.uppercase()
            
            // Within one line СВТУ-11 wins over СВТУ-10М, and СВТУ-10М over СВТУ-10; a line
            // containing only SVTU leaves model unchanged, and the last matching line decides.
            if (upperLine.contains("СВТУ-10") || upperLine.contains("СВТУ-11") || upperLine.contains("SVTU")) {
                if (upperLine.contains("СВТУ-11")) model = "СВТУ-11Т"
                else if (upperLine.contains("СВТУ-10М")) model = "СВТУ-10М"
                else if (upperLine.contains("СВТУ-10")) model = "СВТУ-10"
            }
            
            val matcher = serialRegex.matcher(line)
            // A model-anchored match overwrites any earlier serial, while the generic marker match
            // only fills an empty serial. For example, a bare line "N123456" yields 123456 only if
            // nothing was found before.
            if (matcher.find()) {
                serialNumber = matcher.group(1) ?: ""
            } else {
                val genericMatcher = genericSerialRegex.matcher(line)
                if (genericMatcher.find() && serialNumber.isEmpty()) {
                    serialNumber = genericMatcher.group(1) ?: ""
                }
            }
        }
        
        // Регулярное выражение для поиска строк с данными (начинаются с даты, за которой может идти время)
        // Ищем строки вида: "2025-04-06 0.953 74.974 ..." или "06.04.2025 0.953 ..."
        val dateRowRegex = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}|\\d{2}[./-]\\d{2}[./-]\\d{2,4})(?:\\s+(\\d{2}:\\d{2}))?\\s+(.+)$")
        
        for (line in lines) {
            val upperLine = line.uppercase()
            
            // Строки итогов
            if (upperLine.startsWith("ИТОГО") || upperLine.startsWith("ВСЕГО") || upperLine.startsWith("НАКОПЛ") || upperLine.startsWith("РАЗОМ")) {
                val numbers = extractNumbers(line)
                if (numbers.isNotEmpty()) {
                    // Это строка суммарных значений
                    // Q, V1, V2, M1, M2
                    if (energyTotal == 0.0 && numbers.isNotEmpty()) energyTotal = numbers[0]
                    if (numbers.size >= 3) { v1Total = numbers[1]; v2Total = numbers[2] }
                    if (numbers.size >= 5) { m1Total = numbers[3]; m2Total = numbers[4] }
                }
                continue
            }

            val matcher = dateRowRegex.matcher(line)
            if (matcher.find()) {
                val dateStr = matcher.group(1) ?: ""
                val timeStr = matcher.group(2)
                val rest = matcher.group(3) ?: ""
                
                try {
                    // Проверяем время
                    val parsedTime = if (timeStr != null) LocalTime.parse(timeStr) else null
                    
                    // Вытаскиваем числа из остальной части строки
                    val nums = extractNumbers(rest)
                    // Numbers come only from the text after the date, so the date digits are not
                    // counted as columns. Rows with fewer than two numbers are ignored.
                    if (nums.size >= 2) {
                        // Нормализуем дату
                        val normalizedDate = normalizeDate(dateStr) ?: continue
                        val fullDateTime = if (parsedTime != null) "$normalizedDate ${timeStr}" else normalizedDate
                        
                        // Самая поздняя дата отчета
                        if (reportDate.isEmpty() || fullDateTime > reportDate) {
                            reportDate = fullDateTime
                        }

                        // Columns are read positionally as Q, V1, V2, M1, M2, T1, T2. For the
                        // sample row, T1 40.120 and T2 27.528 give dt 12.592, and nums[11] gives
                        // 24 hours.
                        val q = nums[0]
                        val v1 = if (nums.size > 1) nums[1] else 0.0
                        val v2 = if (nums.size > 2) nums[2] else 0.0
                        val m1 = if (nums.size > 3) nums[3] else v1 // Если M1 нет, берем из V1
                        val m2 = if (nums.size > 4) nums[4] else v2
                        val t1 = if (nums.size > 5) nums[5] else 0.0
                        val t2 = if (nums.size > 6) nums[6] else 0.0
                        val dt = if (t1 > 0 && t2 > 0) t1 - t2 else 0.0
                        
                        // The twelfth number after the date (Часов) is the operating hours; shorter
                        // rows assume a full day of 24.
                        val hWork = if (nums.size > 11) nums[11] else 24.0
                        
                        // Запоминаем последние температуры для текущих показаний
                        latestT1 = t1
                        latestT2 = t2
                        latestHoursWork = hWork

                        records.add(
                            DailyArchiveRecord(
                                date = fullDateTime,
                                energyDay = q,
                                energyTotal = energyTotal,
                                m1Day = m1,
                                m2Day = m2,
                                m1Total = m1Total,
                                m2Total = m2Total,
                                dm = if (m1 > 0 && m2 > 0) m1 - m2 else 0.0,
                                t1 = t1,
                                t2 = t2,
                                dt = dt,
                                hoursWork = hWork,
                                infoCode = 0,
                                recordType = if (parsedTime == null) "DAILY" else "HOURLY"
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Пропускаем строки с некорректным временем
                }
            }
        }

        if (records.isNotEmpty()) {
            // Обновляем суммарные значения, если не они были заданы из ИТОГО
            if (energyTotal == 0.0 && records.isNotEmpty()) {
                energyTotal = records.sumOf { it.energyDay }
                m1Total = records.sumOf { it.m1Day }
                m2Total = records.sumOf { it.m2Day }
            }
            
            // Присваиваем итоговым показаниям последние полученные значения
            val readings = MeterReadings(
                energyTotal = energyTotal,
                energyUnit = "Gcal",
                m1Total = if (m1Total > 0) m1Total else v1Total,
                m2Total = if (m2Total > 0) m2Total else v2Total,
                dm = if (m1Total > 0 && m2Total > 0) m1Total - m2Total else 0.0,
                t1 = latestT1,
                t2 = latestT2,
                dt = if (latestT1 > 0 && latestT2 > 0) latestT1 - latestT2 else 0.0,
                0.0,
                power = latestPower, // нет данных о мощности в текстовом отчете
                hoursWork = latestHoursWork,
                infoCode = 0,
                timestamp = reportDate
            )

            return SempalReadoutResult(
                header = SempalReportHeader(
                    model = model,
                    serialNumber = serialNumber,
                    reportDate = reportDate
                ),
                readings = readings,
                records = records
            )
        }
        
        return null
    }

    private fun extractNumbers(text: String): List<Double> {
        val res = mutableListOf<Double>()
        // Commas are turned into dots first, so "0,953" parses as 0.953. A leading sign is kept,
        // so "12.5abc-3" gives 12.5 and -3, and an ISO date would split into 2025, -04 and -06.
        val regex = Pattern.compile("[-+]?\\d*\\.?\\d+")
        val matcher = regex.matcher(text.replace(',', '.'))
        while (matcher.find()) {
            matcher.group().toDoubleOrNull()?.let { res.add(it) }
        }
        return res
    }
    
    private fun normalizeDate(raw: String): String? {
        val parts = raw.split('.', '/', '-')
        if (parts.size != 3) return null
        return try {
            // A four-digit first part means year first; otherwise the order is day, month, year.
            val isIso = parts[0].length == 4
            val yearRaw = if (isIso) parts[0] else parts[2]
            val monthRaw = parts[1]
            val dayRaw = if (isIso) parts[2] else parts[0]
            
            var year = yearRaw.toInt()
            if (yearRaw.length == 2) {
                // Two-digit years above 70 map to 19xx, all others to 20xx: "06.04.25" becomes
                // 2025-04-06 and "01.01.71" becomes 1971-01-01.
                year += if (year > 70) 1900 else 2000
            }
            val month = monthRaw.toInt()
            val day = dayRaw.toInt()
            // LocalDate.of throws on an invalid month or day, which the catch turns into null.
            LocalDate.of(year, month, day).toString()
        } catch (_: Exception) {
            null
        }
    }
}
