/*
 * Renders a centered one-line badge with the count of unsynced readings, shown as a small dot
 * followed by bold text. It reads the count from the UI state at composition.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun UnsyncedBadge(state: State<UiState>) {
    // fillMaxWidth with Center arrangement keeps the dot and the text grouped in the middle of the
    // row. The padding is 12 dp on the sides and 7 dp above and below.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // An empty Box drawn as a 7 dp circle, filled with the surrounding content color so it
        // matches whatever container hosts the badge.
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(LocalContentColor.current, CircleShape)
        )
        Spacer(Modifier.width(6.dp))
        // Reading state.value here makes the badge recompose when unsyncedCount changes. The text
        // uses the same content color as the dot.
        Text(
            "🔴 ${state.value.unsyncedCount} НЕ СКИНУТО",
            fontSize = 12.sp, fontWeight = FontWeight.Bold,
            color = LocalContentColor.current
        )
    }
}
