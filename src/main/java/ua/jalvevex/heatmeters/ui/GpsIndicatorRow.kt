/*
 * Renders a compact row with a status glyph and a bold "GPS" label, showing a 12 dp spinner
 * instead of the location icon whenever the shared UI state says a fix is being acquired.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ──────────────────────────────────────────────────────────────────────────────
// GPS indicator — shows active / idle state
//   • Progress spinner  while GPS is being acquired
//   • Location icon     in passive / ready state
// ──────────────────────────────────────────────────────────────────────────────

@Composable
internal fun GpsIndicatorRow(state: State<UiState>) {
    // Reading state.value during composition subscribes this composable to the State, so the row
    // recomposes and swaps the glyph as soon as isGpsLocating changes.
    val isLocating = state.value.isGpsLocating
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (isLocating) {
            // The spinner, the icon and the label all pass the same colour to readerColor, so they
            // only stay matched if all three are changed together.
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 2.dp,
                color = readerColor(0xFF10B981)
            )
        } else {
            // The icon has no content description because the "GPS" text next to it already
            // carries the meaning.
            Icon(
                imageVector = Icons.Default.MyLocation,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = readerColor(0xFF10B981)
            )
        }
        // A fixed 4 dp gap separates either glyph from the label.
        Spacer(Modifier.width(4.dp))
        Text(
            text = "GPS",
            color = readerColor(0xFF10B981),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
