package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Блок «Напрацювання та статус» — робочі години, простій, статус пристрою (Info).
 */
@Composable
internal fun ReaderStatusSection(isRecHourly: Boolean, rec: DailyArchiveRecord) {
    Column(
        modifier = androidx.compose.ui.Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "⏱️ НАПРАЦЮВАННЯ ТА СТАТУС:",
            color = readerColor(0xFFA78BFA),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )

        // A daily record with less than a full day of operating time means the meter was down
        val isOutage = !isRecHourly && rec.hoursWork < 23.95
        // Hours of downtime are the remainder of a 24-hour day and are computed only for an
        // outage. For example, hoursWork 20.5 gives 3.5, and any non-outage record gives 0.0.
        // Because hourly records never count as an outage, they always get 0.0.
        val downHours = if (isOutage) 24.0 - rec.hoursWork else 0.0

        // SpaceBetween puts the label at the left edge and the value at the right edge of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "Робочий час за період:",
                color = readerColor(0xFFCBD5E1),
                fontSize = 12.sp
            )
            // String.format uses the default locale, so the decimal separator can change with
            // device settings. A daily record with hoursWork 20.5 shows "20.5 год (⚡ простій: 3.5
            // год)".
            Text(
                text = if (isOutage) "%.1f год (⚡ простій: %.1f год)".format(rec.hoursWork, downHours) else "%.1f год".format(rec.hoursWork),
                color = if (isOutage) {
                    // Red marks a day with almost no operating time (at most 0.05 h). Amber marks
                    // a partial outage.
                    if (rec.hoursWork <= 0.05) readerColor(0xFFEF4444) else readerColor(0xFFF59E0B)
                } else {
                    readerColor(0xFFA78BFA)
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The downtime row appears only when isOutage is true, so full days and hourly records
        // show one fewer row.
        if (isOutage) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Тривалість простою / без живлення:",
                    color = readerColor(0xFFCBD5E1),
                    fontSize = 12.sp
                )
                // This uses the same red/amber cutoff as the working-time value above. For
                // example, hoursWork 0.0 shows "24.0 год з 24.0" in red.
                Text(
                    text = "%.1f год з 24.0".format(downHours),
                    color = if (rec.hoursWork <= 0.05) readerColor(0xFFEF4444) else readerColor(0xFFF59E0B),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "Статус приладу (Info):",
                color = readerColor(0xFFCBD5E1),
                fontSize = 12.sp
            )
            // Only infoCode 0 counts as normal and shows green. Any other value is shown raw in
            // red, for example 8 gives "🔴 Info = 8".
            Text(
                text = if (rec.infoCode == 0) "🟢 Норма (без аварій)" else "🔴 Info = ${rec.infoCode}",
                color = readerColor(if (rec.infoCode == 0) 0xFF34D399 else 0xFFEF4444),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
