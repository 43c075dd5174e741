/*
 * Dismiss handler that passes false to writeShowSettingsDialog, matching the write
 * CloseSettingsDialogAction makes on the same flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class DismissSettingsDialogAction(
    private val showSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    writeShowSettingsDialog(showSettingsDialog, false)
    }
}
