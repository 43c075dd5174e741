/*
 * Shows a caption line for the selected building with its last record date and the number of
 * stored daily records, in small padded text.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderRecordsInfoText(
    private val state: State<UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Requires a selected building: if selectedBuilding is null, the !! throws
        // NullPointerException during composition.
        val b = state.value.selectedBuilding!!
        Text(text = "📅 В базі: ${b.lastRecordDate} (${b.recordsCount} діб)",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = readerColor(0xFF6EE7B7), fontSize = 11.sp)
    }

}
