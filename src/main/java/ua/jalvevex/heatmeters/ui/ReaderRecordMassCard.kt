/*
 * Renders the coolant (mass/volume) section of one daily archive record as a Compose column: a
 * bold header, then label/value rows for cumulative supply mass, optional per-period supply mass,
 * optional cumulative return mass and the mass difference. Each value is formatted to two decimals
 * with a "т" suffix, and colours come from readerColor given ARGB longs.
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
internal fun ReaderRecordMassCard(rec: DailyArchiveRecord) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "💧 ТЕПЛОНОСІЙ (МАСА / ОБ'ЄМ):",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = readerColor(0xFF93C5FD)
        )

        // SpaceBetween on a full-width row keeps the label at the left edge and pins the value to
        // the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("M1 подача (наростаючий):", fontSize = 12.sp, color = readerColor(0xFFCBD5E1))
            // format uses the default locale, so 1234.567 shows as "1234.57 т" or "1234,57 т".
            Text("%.2f т".format(rec.m1Total), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = readerColor(0xFF93C5FD))
        }
        // The row is skipped when m1Day is zero, negative or NaN, since the comparison is false
        // for all of these.
        if (rec.m1Day > 0.0) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("M1 подача (за період):", fontSize = 12.sp, color = readerColor(0xFFCBD5E1))
                Text("%.2f т".format(rec.m1Day), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = readerColor(0xFF93C5FD))
            }
        }
        // The row appears if either return value is positive, but only m2Total is printed, so
        // m2Total 0.0 with m2Day 5.0 shows "0.00 т".
        if (rec.m2Total > 0.0 || rec.m2Day > 0.0) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("M2 зворотка (наростаючий):", fontSize = 12.sp, color = readerColor(0xFFCBD5E1))
                Text("%.2f т".format(rec.m2Total), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = readerColor(0xFF60A5FA))
            }
        }
        // This row has no condition, so a zero or negative ΔM is still shown, with a minus sign
        // when negative.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Різниця мас (ΔM):", fontSize = 12.sp, color = readerColor(0xFFCBD5E1))
            Text("%.2f т".format(rec.dm), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = readerColor(0xFF34D399))
        }
    }
}
