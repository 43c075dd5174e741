/*
 * Click handler that hides the archive dialog by clearing its shared flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class CloseArchiveDialogAction(
    private val showArchiveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showArchiveDialog.value = false
    }
}
