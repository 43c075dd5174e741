/*
 * Function object that refreshes USB status, checks or requests permission, then marks the mode
 * selector dialog as open.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

/**
 * Reader Action - Refresh USB & Show Mode Selector
 */
class UsbRefreshAndShowModeSelector(
    private val viewModel: ReaderViewModel,
    private val showModeSelectorDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshUsbStatus()
        viewModel.checkAndRequestUsbPermission()
        // Compose readers of this shared state recompose once it changes.
        showModeSelectorDialog.value = true
    }
}
