/*
 * Draws the header row of the readings table, with one bold 11 sp caption per column laid left to
 * right at fixed widths. The isHourly flag switches only the first two captions between their
 * hourly and daily wording, and every other caption is the same in both modes. Each caption's
 * colour comes from readerColor, given a Long constant.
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

/**
 * Holds only the hourly flag, and isHourly is a val, so changing the captions takes a new
 * instance.
 */
internal class ReaderContentHeaderRow(
    private val isHourly: Boolean
) {
    @Composable
    operator fun invoke() {
            // Arrangement.Start with fixed-width children means the columns never stretch: the
            // twelve widths sum to 970 dp, and 8 dp of padding on each side makes the row 986 dp
            // wide.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // This caption sets no textAlign, so it keeps the default start alignment, unlike
                // the numeric captions after it, which align to the end.
                Text(
                    text = if (isHourly) "Час" else "Дата",
                    modifier = Modifier.width(95.dp),
                    color = readerColor(4281908728L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // This caption follows the same flag as the first one and shows heat per hour or
                // per day, both in Гкал.
                Text(
                    text = if (isHourly) "Q год (Гкал)" else "Q доба (Гкал)",
                    modifier = Modifier.width(90.dp),
                    color = readerColor(4294688548L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "Q нарос (Гкал)",
                    modifier = Modifier.width(95.dp),
                    color = readerColor(4291548641L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                // The two M1 captions pass the same colour constant, so they read as one group; M2
                // later shares its colour constant with T2.
                Text(
                    text = "M1 доба (т)",
                    modifier = Modifier.width(85.dp),
                    color = readerColor(4287874557L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "M1 нарос (т)",
                    modifier = Modifier.width(90.dp),
                    color = readerColor(4287874557L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "M2 нарос (т)",
                    modifier = Modifier.width(90.dp),
                    color = readerColor(4284524026L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                // At 75 dp this is the narrowest mass column, and it passes the same colour
                // constant as the Status caption.
                Text(
                    text = "dM (т)",
                    modifier = Modifier.width(75.dp),
                    color = readerColor(4281652121L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                // The three temperature captions T1, T2 and ΔT are each 65 dp wide, the narrowest
                // columns in the row.
                Text(
                    text = "T1 (°C)",
                    modifier = Modifier.width(65.dp),
                    color = readerColor(4294472049L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "T2 (°C)",
                    modifier = Modifier.width(65.dp),
                    color = readerColor(4284524026L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "ΔT (°C)",
                    modifier = Modifier.width(65.dp),
                    color = readerColor(4290807036L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    text = "Т роб (год)",
                    modifier = Modifier.width(85.dp),
                    color = readerColor(4287931320L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                // Status is the only centred caption and sits in a 70 dp column at the right end
                // of the row.
                Text(
                    text = "Статус",
                    modifier = Modifier.width(70.dp),
                    color = readerColor(4281652121L),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
}
