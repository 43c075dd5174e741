/*
 * The main action of the update dialog: pressing it asks the view model to start the app update
 * with the held Context. While UiState reports a download, the button is disabled and shows a
 * loading label, so it cannot start a second update.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class UpdateButton(
    private val viewModel: ReaderViewModel,
    private val context: Context,
    private val state: State<UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = { viewModel.startAppUpdate(context) },
            enabled = !state.value.isDownloadingUpdate,
            colors = ButtonDefaults.buttonColors(
                containerColor = readerColor(0xFF10B981),
                contentColor = Color.White,
            ),
        ) {
            if (state.value.isDownloadingUpdate) {
                // LocalContentColor here is the colour Button provides to its content, so the
                // label follows the disabled colour.
                Text("Завантаження...", color = LocalContentColor.current)
            } else {
                Text("Оновити зараз", color = LocalContentColor.current, fontWeight = FontWeight.Bold)
            }
        }
    }
}
