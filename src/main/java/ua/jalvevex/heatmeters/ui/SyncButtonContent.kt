/*
 * Renders the sync button's label row: a small spinner and a progress text while the state reports
 * syncing, otherwise an upload icon and a bold label carrying the number of unsynced items.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
public fun androidx.compose.foundation.layout.RowScope.SyncButtonContent(unsyncedItems: kotlin.collections.List<ua.jalvevex.heatmeters.data.db.HistoryItem>, state: androidx.compose.runtime.State<ua.jalvevex.heatmeters.ui.UiState>) {
    // isSyncing is read from the state on each composition, so the row swaps its content as soon
    // as the flag changes.
    if (state.value.isSyncing) {
        // The spinner takes LocalContentColor, so it matches whatever color the enclosing button
        // gives its content.
        androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(16.dp), color = androidx.compose.material3.LocalContentColor.current, strokeWidth = 2.dp)
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
        androidx.compose.material3.Text(text = "Відправка в хмару...", fontSize = 12.sp)
    }
    else {
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Default.CloudUpload, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(18.dp))
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
        androidx.compose.material3.Text(text = "☁️ СКИНУТИ ВСІ НА ВЕБ-СЕРВЕР (${unsyncedItems.size})", fontSize = 12.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
    }
}
