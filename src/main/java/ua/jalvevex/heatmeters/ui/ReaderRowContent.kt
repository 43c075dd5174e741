/*
 * Draws one bold header row for a reader table with five labels across the full width. The first
 * two titles come from the caller and the last three are fixed. Column widths are set by weights.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Invoking an instance emits the row, so it must be called from inside a composable context.
 * isHourly changes only the first column's weight.
 */
private class ReaderRowContent(private val isHourly: Boolean, private val col1Title: String, private val col2Title: String)
{
    @Composable
    operator fun invoke()
    {
        // Weights split the width in proportion. With isHourly the weights total 6.6, so the first
        // column gets 1.5/6.6, about 23%. Otherwise the total is 6.3 and it gets 1.2/6.3, about
        // 19%.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Only this first label keeps the default start alignment. The other four end-align
            // within their weighted cells.
            Text(
                text = col1Title,
                modifier = Modifier.weight(if (isHourly) 1.5f else 1.2f),
                color = readerColor(0xFF38BDF8),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = col2Title,
                modifier = Modifier.weight(1.3f),
                color = readerColor(0xFFFBBF24),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
            // The last three titles are fixed text and do not change with the constructor
            // arguments.
            Text(
                text = "Разом",
                modifier = Modifier.weight(1.4f),
                color = readerColor(0xFFCBD5E1),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
            Text(
                text = "M1, т",
                modifier = Modifier.weight(1.3f),
                color = readerColor(0xFF93C5FD),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
            Text(
                text = "Т1/Т2",
                modifier = Modifier.weight(1.1f),
                color = readerColor(0xFF34D399),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
    }
}
