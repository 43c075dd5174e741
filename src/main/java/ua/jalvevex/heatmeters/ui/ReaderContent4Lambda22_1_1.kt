package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ReaderContent4Lambda22_1_1(
    private val showSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the settings dialog without saving any input.
     */
    override fun invoke() {
    writeShowSettingsDialog(showSettingsDialog, false)
    }
}
