/*
 * Shows the number of synced history items as a small bold label in a fixed color.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
public fun SyncedCountText(syncedItems: kotlin.collections.List<ua.jalvevex.heatmeters.data.db.HistoryItem>) {
    // The count is the size of the list passed in, so an empty list shows 0.
    androidx.compose.material3.Text(text = "🟢 Скинуто: ${syncedItems.size}", modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 3.dp), color = ua.jalvevex.heatmeters.ui.readerColor(0xFFA7F3D0), fontSize = 12.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
}
