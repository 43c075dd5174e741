/*
 * Save handler that pushes the dialog's server URL, auto-sync flag and operator name into
 * ReaderViewModel, then passes false to writeShowSettingsDialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class SaveSettingsAction(
    private val viewModel: ReaderViewModel,
    private val serverUrlInput: MutableState<String>,
    private val autoSyncChecked: MutableState<Boolean>,
    private val operatorNameInput: MutableState<String>,
    private val showSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    // Values are read at click time, so the latest edits are saved. The dialog flag is written
    // only after all three setters return.
    viewModel.setServerUrl(serverUrlInput.value)
    viewModel.setAutoSyncEnabled(autoSyncChecked.value)
    viewModel.setOperatorName(operatorNameInput.value)
    writeShowSettingsDialog(showSettingsDialog, false)
    }
}
