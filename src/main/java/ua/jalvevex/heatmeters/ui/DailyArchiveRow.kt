/*
 * Draws one archive record as a row of fixed-width text cells, so that stacked rows line up as
 * table columns. The isHourly flag changes both the date format and how operating hours are
 * handled. Hourly rows show day, month and time and are never flagged as outages. Daily rows show
 * only day and month, and are highlighted when their hours fall short of a full day. Numeric cells
 * are right-aligned with a set number of decimals per column, and the last cell shows either OK or
 * the raw infoCode.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Every cell is derived only from isHourly and record; nothing is remembered between
 * recompositions.
 */
@Composable
internal fun DailyArchiveRow(isHourly: Boolean, record: DailyArchiveRecord) {
    // A daily row with less than a full day of operating hours is treated as an outage
    val isRowOutage = !isHourly && record.hoursWork < 23.95

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The date is cut at fixed character positions, which assumes a YYYY-MM-DD prefix with
        // hh:mm starting at index 11; a shorter string is shown as is instead of throwing.
        val displayDate = if (isHourly) {
            // For example, "YYYY-MM-DD hh:mm" becomes "DD.MM hh:mm"; a length of 16 is the minimum
            // that substring(11, 16) needs.
            if (record.date.length >= 16) "${record.date.substring(8, 10)}.${record.date.substring(5, 7)} ${record.date.substring(11, 16)}" else record.date
        } else {
            // Daily rows keep only the day and month, so "YYYY-MM-DD" becomes "DD.MM"; 10
            // characters are enough for substring(8, 10).
            if (record.date.length >= 10) "${record.date.substring(8, 10)}.${record.date.substring(5, 7)}" else record.date
        }
        Text(displayDate, modifier = Modifier.width(95.dp), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // String.format uses the default locale, so the decimal separator may be a comma;
        // energyDay keeps three decimals, so 1.23456 shows as 1.235.
        Text(String.format("%.3f", record.energyDay), modifier = Modifier.width(90.dp), textAlign = TextAlign.End, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = readerColor(0xFFFBBF24))
        Text(String.format("%.1f", record.energyTotal), modifier = Modifier.width(95.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFFCBD5E1))
        Text(String.format("%.2f", record.m1Day), modifier = Modifier.width(85.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFF93C5FD))
        Text(String.format("%.1f", record.m1Total), modifier = Modifier.width(90.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFF93C5FD))
        // A non-positive m2Total is shown as a dash
        Text(if (record.m2Total > 0.0) String.format("%.1f", record.m2Total) else "—", modifier = Modifier.width(90.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFF60A5FA))
        Text(String.format("%.2f", record.dm), modifier = Modifier.width(75.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFF34D399))
        Text(String.format("%.1f", record.t1), modifier = Modifier.width(65.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFFF87171))
        Text(String.format("%.1f", record.t2), modifier = Modifier.width(65.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFF60A5FA))
        Text(String.format("%.1f", record.dt), modifier = Modifier.width(65.dp), textAlign = TextAlign.End, fontSize = 11.sp, color = readerColor(0xFFC084FC))
        // Operating hours; outage rows are highlighted
        Text(
            text = when {
                // Hourly rows print whole hours and skip the outage styling, so 0.6 shows as 1.
                isHourly    -> String.format("%.0f", record.hoursWork)
                // A value of at most 0.05 becomes a fixed "⚡ 0.0" in red, and other partial days
                // keep one decimal in amber, so 12.34 shows as "⚡ 12.3"; a daily 23.9 counts as an
                // outage but 24.0 does not.
                isRowOutage -> if (record.hoursWork <= 0.05) "⚡ 0.0" else String.format("⚡ %.1f", record.hoursWork)
                else        -> String.format("%.0f", record.hoursWork)
            },
            modifier = Modifier.width(85.dp), textAlign = TextAlign.End, fontSize = 11.sp,
            color = if (isRowOutage) (if (record.hoursWork <= 0.05) readerColor(0xFFEF4444) else readerColor(0xFFF59E0B)) else readerColor(0xFF94A3B8),
            fontWeight = if (isRowOutage) FontWeight.Bold else FontWeight.Normal
        )
        // Status column
        Text(
            text = if (record.infoCode == 0) "🟢 OK" else "🔴 ${record.infoCode}",
            modifier = Modifier.width(70.dp), textAlign = TextAlign.Center, fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = if (record.infoCode == 0) readerColor(0xFF34D399) else readerColor(0xFFEF4444)
        )
    }
}
