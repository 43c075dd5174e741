/*
 * Opens the mode selector as a no-argument callback, refreshing USB status and checking USB
 * permission before raising the dialog flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

class OpenModeSelectorAction(
    private val viewModel: ReaderViewModel,
    private val showModeSelectorDialogState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshUsbStatus()
        viewModel.checkAndRequestUsbPermission()
        showModeSelectorDialogState.value = true
    }
}
