/*
 * Sets the shared history dialog visibility flag to false when invoked.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class CloseHistoryDialog(
    private val showHistoryDialog: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        showHistoryDialog.value = false
    }
}
