/*
 * Click callback that passes the shared address-dialog flag and true to writeShowAddressDialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

private class OpenAddressDialog(
    private val showAddressDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        writeShowAddressDialog(showAddressDialog, true)
    }
}
