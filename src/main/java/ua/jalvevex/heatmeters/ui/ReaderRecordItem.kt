/*
 * Draws one row of a meter archive table in a lazy list, using the record found at the given
 * index. ReaderRecordItem holds the item list and two shared states. The first is the list of
 * records currently shown, which is read only to pick the row shade. The second receives the
 * tapped record, so a click writes that record into selectedRecordForDetails for other code to
 * read. The isHourly flag switches the date format, the date column width and whether the outage
 * check applies. Each row is a full-width clickable surface followed by a thin divider.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

internal class ReaderRecordItem(
    private val items: List<Any>,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>,
    private val isHourly: Boolean,
) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    // Every index passed here must point at a DailyArchiveRecord; any other item type makes the
    // cast throw.
    val rec = items[index] as DailyArchiveRecord

    // Striping follows the record's first position in activeArchiveRecords, not its index in
    // items. A record absent there gives -1, and -1 % 2 is -1, so the row gets the second shade.
    val idx = activeArchiveRecords.value.indexOf(rec)
    val rowBg = if (idx % 2 == 0) readerColor(0xFF1E293B) else readerColor(0xFF131B2A)

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = remember(rec) { { selectedRecordForDetails.value = rec } }),
        color = rowBg
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            // Cuts a "yyyy-MM-dd HH:mm" style string into "dd.MM HH:mm" for hourly rows or "dd.MM"
            // for daily rows; strings too short to slice are shown unchanged.
            val displayDate = if (isHourly) {
                if (rec.date.length >= 16) "${rec.date.substring(8, 10)}.${rec.date.substring(5, 7)} ${rec.date.substring(11, 16)}" else rec.date
            } else {
                if (rec.date.length >= 10) "${rec.date.substring(8, 10)}.${rec.date.substring(5, 7)}" else rec.date
            }

            // A daily record with less than a full day of operating hours is flagged as an outage
            val isOutage = !isHourly && rec.hoursWork < 23.95
            // Outage rows with at most 0.05 hours worked (e.g. 0.0) take the first highlight
            // color; other outages (e.g. 12.0 hours) take the second.
            val dateColor = if (!isOutage) LocalContentColor.current else if (rec.hoursWork <= 0.05) readerColor(0xFFEF4444) else readerColor(0xFFF59E0B)
            val dateText = if (isOutage) "$displayDate ⚡" else displayDate

            Text(dateText, modifier = Modifier.weight(if (isHourly) 1.5f else 1.2f), color = dateColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // String.format uses the device's default locale, so the decimal separator can differ
            // between devices.
            Text(String.format("%.3f", rec.energyDay), modifier = Modifier.weight(1.3f), color = readerColor(0xFFFBBF24), fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            Text(String.format("%.1f", rec.energyTotal), modifier = Modifier.weight(1.4f), color = readerColor(0xFFCBD5E1), fontSize = 12.sp, textAlign = TextAlign.End)
            Text(String.format("%.1f", rec.m1Total), modifier = Modifier.weight(1.3f), color = readerColor(0xFF93C5FD), fontSize = 12.sp, textAlign = TextAlign.End)
            Text("${rec.t1.toInt()}/${rec.t2.toInt()}", modifier = Modifier.weight(1.1f), color = readerColor(0xFF34D399), fontSize = 12.sp, textAlign = TextAlign.End)
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = readerColor(0xFF334155))
}
}
