/*
 * Renders a one-line login status label from the shared UI state, choosing both its text and its
 * color by isLoggedIn. Because the State is read during composition, the label recomposes whenever
 * that state changes.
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

// Login status badge
internal class ReaderLoginStatusText(
    private val state: State<UiState>,
) {
    @Composable
    operator fun invoke() {
        // Reading the value once gives the text and the color the same snapshot of isLoggedIn.
        val state = this.state.value
        Text(
            if (state.isLoggedIn) "✓ ЗАРЕЄСТРОВАНО" else "⚠️ НЕ АВТОРИЗОВАНО",
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (state.isLoggedIn) readerColor(0xFFA7F3D0) else readerColor(0xFFFDE68A),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
