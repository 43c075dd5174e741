/*
 * Draws the inner row of the update-check button from the shared UI state. While isCheckingUpdate
 * is true it shows a small spinner and a progress label, and otherwise an update icon and the
 * action label. Because the State is read during composition, the content recomposes when a check
 * starts or finishes.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderUpdateButtonContent(
    private val state: State<UiState>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val state = this.state.value
        if (state.isCheckingUpdate) {
            // Unlike the connection test button, this spinner uses a fixed color passed through
            // readerColor rather than the ambient content color.
            CircularProgressIndicator(
                Modifier.size(14.dp),
                color = readerColor(0xFF38BDF8),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(6.dp))
            Text("Перевірка оновлення...", fontSize = 12.sp)
        } else {
            Icon(
                Icons.Default.SystemUpdate,
                null,
                Modifier.size(14.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("ПЕРЕВІРИТИ ОНОВЛЕННЯ", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
