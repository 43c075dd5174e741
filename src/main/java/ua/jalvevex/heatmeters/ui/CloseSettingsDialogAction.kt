/*
 * Click handler that passes false to writeShowSettingsDialog, the same write
 * DismissSettingsDialogAction performs on this flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class CloseSettingsDialogAction(
    private val showSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    writeShowSettingsDialog(showSettingsDialog, false)
    }
}
