package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ReaderContent4Lambda20_1(
    private val showSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Clears the flag that shows the settings dialog, closing it.
     */
    override fun invoke() {
    writeShowSettingsDialog(showSettingsDialog, false)
    }
}
