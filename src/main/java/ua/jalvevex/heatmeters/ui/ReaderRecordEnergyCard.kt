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

// Thermal energy block of a daily archive record: energy for the day and accumulated total.
@Composable
internal fun ReaderRecordEnergyCard(
    record: DailyArchiveRecord,
) {
    // The spacing applies between children only, not above the heading or below the last row.
    Column(
        modifier = Modifier.padding(10.0.dp),
        verticalArrangement = Arrangement.spacedBy(4.0.dp),
    ) {
        Text(
            text = "\ud83d\udd25 \u0422\u0415\u041f\u041b\u041e\u0412\u0410 \u0415\u041d\u0415\u0420\u0413\u0406\u042f:",
            color = readerColor(0xFFFBBF24),
            fontSize = 11.0.sp,
            fontWeight = FontWeight.Bold,
        )
        // SpaceBetween keeps the label at the start and the value at the end of the full-width
        // row, so values line up on the right across rows.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "\u0421\u043f\u043e\u0436\u0438\u0442\u043e \u0437\u0430 \u043f\u0435\u0440\u0456\u043e\u0434:",
                color = readerColor(0xFFCBD5E1),
                fontSize = 12.0.sp,
            )
            Text(
                text = "%.3f \u0413\u043a\u0430\u043b".format(record.energyDay),
                color = readerColor(0xFFFBBF24),
                fontSize = 13.0.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "\u041d\u0430\u043a\u043e\u043f\u0438\u0447\u0435\u043d\u043e \u0440\u0430\u0437\u043e\u043c:",
                color = readerColor(0xFFCBD5E1),
                fontSize = 12.0.sp,
            )
            // The total uses the same colour as the labels and a lighter weight than the day's
            // value, so the day's figure stands out.
            Text(
                text = "%.3f \u0413\u043a\u0430\u043b".format(record.energyTotal),
                color = readerColor(0xFFCBD5E1),
                fontSize = 13.0.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
