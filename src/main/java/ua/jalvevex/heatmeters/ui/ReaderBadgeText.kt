/*
 * Renders the selected meter family's badge as a small bold label. It reads the badge from UI
 * state on each recomposition, so the label follows changes of family.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderBadgeText(
    private val state: State<UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading state.value inside the composable subscribes to it, so a new selectedMeterFamily
        // triggers recomposition.
        val badge = state.value.selectedMeterFamily.badge
        Text(text = badge,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = readerColor(0xFF38BDF8), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

}
