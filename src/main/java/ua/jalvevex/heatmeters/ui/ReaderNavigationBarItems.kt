/*
 * Supplies the four bottom-bar items: one readout tab and three dialog tabs, all driven by three
 * caller-owned boolean flags. The same flags decide which item looks selected and are written by
 * the click handlers. The readout tab counts as selected only when no dialog flag is set, and
 * clicking it clears all three. Each dialog tab sets only its own flag. The history tab's icon
 * reads unsyncedCount from the UI state to decide whether to show a badge.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

// ──────────────────────────────────────────────────────────────────────────────
// Bottom navigation bar
// ──────────────────────────────────────────────────────────────────────────────

@Composable
internal fun RowScope.ReaderNavigationBarItems(
    showHistoryDialog: MutableState<Boolean>,
    showMapDialog: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>,
    state: State<UiState>
) {
    // Selection here is derived rather than stored: this tab is highlighted exactly when all three
    // dialog flags are false.
    NavigationBarItem(
        selected = !showHistoryDialog.value
                && !showMapDialog.value
                && !showSettingsDialog.value,
        onClick = remember {
            {
                // Clearing every flag returns to the readout view whichever dialog was open, and
                // remember keeps the same lambda instance across recompositions.
                showHistoryDialog.value = false
                showMapDialog.value = false
                showSettingsDialog.value = false
            }
        },
        icon = { Icon(Icons.Default.Edit, contentDescription = null) },
        label = { Text("Зняття") }
    )
    // Clicking sets only the history flag and leaves the other two flags as they are.
    NavigationBarItem(
        selected = showHistoryDialog.value,
        onClick = remember { { showHistoryDialog.value = true } },
        icon = { historyIcon(state) },
        label = { Text("Записи") }
    )
    NavigationBarItem(
        selected = showMapDialog.value,
        onClick = remember { { showMapDialog.value = true } },
        icon = { Icon(Icons.Default.Map, contentDescription = null) },
        label = { Text("Карта") }
    )
    NavigationBarItem(
        selected = showSettingsDialog.value,
        onClick = remember { { showSettingsDialog.value = true } },
        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
        label = { Text("Налашт.") }
    )
}

/**
 * History icon with a badge counting the readouts not yet sent; no badge while the count is zero.
 */
@Composable
private fun historyIcon(state: State<UiState>) {
    Box {
        Icon(Icons.Default.List, contentDescription = null)
        // The badge appears only for a positive count; for example, 3 unsynced readouts show "3"
        // at the icon's top-end corner in the theme's error colour.
        if (state.value.unsyncedCount > 0) {
            Badge(modifier = Modifier.align(Alignment.TopEnd), containerColor = MaterialTheme.colorScheme.error) {
                Text(state.value.unsyncedCount.toString(), fontSize = 9.sp)
            }
        }
    }
}
