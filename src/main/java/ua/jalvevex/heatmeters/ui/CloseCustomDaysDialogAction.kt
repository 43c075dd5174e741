/*
 * Click handler that passes false to writeShowCustomDaysDialog for the held custom-days dialog
 * flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class CloseCustomDaysDialogAction(
    private val showCustomDaysDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    writeShowCustomDaysDialog(showCustomDaysDialog, false)
    }
}
