/*
 * Draws a one-row header with a title block on the left and a refresh button on the right. The
 * title block stacks a book icon and a bold title above a line showing serverUrl from the current
 * UiState. The refresh button calls viewModel.refreshHistory(). Because the code reads state.value
 * during composition, the header redraws when the state changes.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ReaderHeader(state: State<UiState>, viewModel: ReaderViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this column all the width left after the 32 dp button, so a long server
        // URL is held to one clipped line and does not push the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services announce only the title text.
                Icon(
                    imageVector = Icons.Default.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = readerColor(0xFF38BDF8),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Журнал зняття показників", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
            Text(text = "Сервер: ${state.value.serverUrl}", color = readerColor(0xFF94A3B8), fontSize = 12.sp, maxLines = 1)
        }
        // The click only starts refreshHistory(). The header neither waits for the result nor
        // shows it; any new data reaches the screen through state.
        IconButton(onClick = { viewModel.refreshHistory() }, modifier = Modifier.size(32.dp), content = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Оновити") })
    }
}
