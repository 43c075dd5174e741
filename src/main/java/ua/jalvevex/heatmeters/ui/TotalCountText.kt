/*
 * Shows the total count of history entries held in the UI state.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
public fun TotalCountText(state: androidx.compose.runtime.State<ua.jalvevex.heatmeters.ui.UiState>) {
    // Reading state.value here ties recomposition to state changes, so the total follows the
    // history list.
    androidx.compose.material3.Text(text = "Всього: ${state.value.history.size}", modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 3.dp), color = androidx.compose.material3.LocalContentColor.current, fontSize = 12.sp)
}
