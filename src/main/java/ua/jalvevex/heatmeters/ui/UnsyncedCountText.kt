/*
 * Shows the number of unsynced history items, colored to flag when any remain.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
public fun UnsyncedCountText(unsyncedItems: kotlin.collections.List<ua.jalvevex.heatmeters.data.db.HistoryItem>) {
    // A non-empty list gets the highlight color and an empty one falls back to gray: 3 items shows
    // the highlight, 0 items shows gray.
    val countColor = if (unsyncedItems.isNotEmpty())
        ua.jalvevex.heatmeters.ui.readerColor(0xFFFECACA)
    else
        androidx.compose.ui.graphics.Color.Gray
    androidx.compose.material3.Text(text = "🔴 Не скинуто: ${unsyncedItems.size}", modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 3.dp), color = countColor, fontSize = 12.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
}
