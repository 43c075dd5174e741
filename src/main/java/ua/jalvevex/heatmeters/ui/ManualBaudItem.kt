/*
 * Shows a heading and seven FilterChip options, four in the first row and three in the second, all
 * bound to one MutableState that the caller owns. A chip reads as selected only when the state
 * equals its rate, so a value outside these seven leaves none selected.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Baud rate chips for the manual port settings, split over two rows.
@Composable
internal fun LazyItemScope.ManualBaudItem(manualBaud: MutableState<Int>) {
    Text("Швидкість (Baud Rate):", color = readerColor(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // remember(b) keeps one click lambda per rate across recompositions; tapping 1200 writes
        // 1200 into manualBaud, and the next recomposition marks only that chip.
        listOf(300, 600, 1200, 2400).forEach { b ->
            FilterChip(
                selected = manualBaud.value == b,
                onClick = remember(b) { { manualBaud.value = b } },
                label = { Text(b.toString()) }
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Same binding as the first row, for the three higher rates.
        listOf(4800, 9600, 19200).forEach { b ->
            FilterChip(
                selected = manualBaud.value == b,
                onClick = remember(b) { { manualBaud.value = b } },
                label = { Text(b.toString()) }
            )
        }
    }
}
