/*
 * File-private callback that hides the port settings dialog by clearing its flag and applies
 * nothing.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

/** Закрити діалог без змін. */
private class DismissSerialDialogAction(
    private val showPortSettingsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowPortSettingsDialog(showPortSettingsDialog, false)
    }
}
