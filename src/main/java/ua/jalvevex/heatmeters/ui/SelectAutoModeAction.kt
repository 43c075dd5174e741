/*
 * Switches the serial settings to automatic mode when invoked.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.usb.SerialConfig

internal class SelectAutoModeAction(
	private val viewModel: ReaderViewModel,
	private val isManual: MutableState<Boolean>
) : Function0<Unit> {
	override fun invoke() {
		// The manual flag is cleared before the view model gets AUTO.
		isManual.value = false
		viewModel.updateSerialConfig(SerialConfig.AUTO)
	}
}
