/*
 * A dismiss callback for the update dialog that does nothing while an update is downloading,
 * matching the close button's rule.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.State

internal class DismissUpdateDialog(
    private val viewModel: ReaderViewModel,
    private val state: State<UiState>,
) : () -> Unit {
    override fun invoke() {
        if (!state.value.isDownloadingUpdate) {
            viewModel.setShowUpdateDialog(false)
        }
    }
}
