/*
 * Click callback object that opens the map dialog by setting the shared flag to true on each
 * invocation.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ShowMapDialogClick(
    private val showMapDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMapDialog.value = true
    }
}
