/*
 * Applies the captured serial configuration through the view model, then hides the mode selector
 * dialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.usb.SerialConfig

internal class UpdateConfigAndClose(
    private val viewModel: ReaderViewModel,
    private val cfg: SerialConfig,
    private val showModeSelectorDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // If this call throws, the next line is skipped and the dialog stays open.
        viewModel.updateSerialConfig(cfg)
        showModeSelectorDialog.value = false
    }
}
