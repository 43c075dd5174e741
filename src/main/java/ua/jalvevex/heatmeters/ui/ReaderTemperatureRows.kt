/*
 * Renders one daily archive record as a compact temperature panel: a heading, then three
 * label-value rows for supply temperature, return temperature and their difference. Each value is
 * printed to one decimal place with a degree suffix.
 */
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

@Composable
internal fun ReaderTemperatureRows(rec: DailyArchiveRecord) {
    // The 4.dp spacing separates the heading and the rows, and the 10.dp padding surrounds the
    // whole group.
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("🌡️ ТЕМПЕРАТУРНИЙ ГРАФІК:", color = readerColor(0xFF60A5FA), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // SpaceBetween pins the label to the left edge and the value to the right edge of the
        // full-width row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("T1 (подача):", color = readerColor(0xFFCBD5E1), fontSize = 12.sp)
            // The format uses the device's default locale, so 21.46 becomes "21.5 °C" or "21,5 °C"
            // depending on the locale's decimal separator.
            Text("%.1f °C".format(rec.t1), color = readerColor(0xFFF87171), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("T2 (зворотка):", color = readerColor(0xFFCBD5E1), fontSize = 12.sp)
            Text("%.1f °C".format(rec.t2), color = readerColor(0xFF60A5FA), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("ΔT (перепад температур):", color = readerColor(0xFFCBD5E1), fontSize = 12.sp)
            // The difference is read from the record's dt field and is not recomputed here from t1
            // and t2.
            Text("%.1f °C".format(rec.dt), color = readerColor(0xFFC084FC), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
