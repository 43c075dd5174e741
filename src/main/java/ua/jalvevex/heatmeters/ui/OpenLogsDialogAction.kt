/*
 * A no-argument callback that sets the shared Compose Boolean state to true on every call and
 * never sets it back to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class OpenLogsDialogAction(
    private val showLogsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogsDialog.value = true
    }
}
