/*
 * Confirm button for the settings dialog. Its click runs SaveSettingsAction over the same five
 * holders, and its label is the shared saveButtonContent.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsConfirmButton(
    private val viewModel: ReaderViewModel,
    private val serverUrlInput: MutableState<String>,
    private val autoSyncChecked: MutableState<Boolean>,
    private val operatorNameInput: MutableState<String>,
    private val showSettingsDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    // The action is not remembered, so a new SaveSettingsAction is created on each recomposition.
    // State is read only when the button is clicked.
    Button(onClick = SaveSettingsAction(viewModel = viewModel, serverUrlInput = serverUrlInput, autoSyncChecked = autoSyncChecked, operatorNameInput = operatorNameInput, showSettingsDialog = showSettingsDialog), content = ComposableSingletonsReaderScreenKt.saveButtonContent)
    }
}
