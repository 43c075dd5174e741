/*
 * A "later" button that closes the update dialog through the view model; it is only emitted while
 * no update download is running, so the dialog cannot be closed mid-download.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class CloseUpdateDialogButton(
    private val state: State<UiState>,
    private val viewModel: ReaderViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (!state.value.isDownloadingUpdate) {
            TextButton(
                onClick = { viewModel.setShowUpdateDialog(false) },
                content = { Text("Пізніше") },
            )
        }
    }
}
