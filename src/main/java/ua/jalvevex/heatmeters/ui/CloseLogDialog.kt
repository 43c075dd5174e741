/*
 * Callable that hides a dialog by setting the visibility state it holds to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

class CloseLogDialog(
    private val showDetailLogDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetailLogDialog.value = false
    }
}
