/*
 * Sets showAddressDialog to false when invoked, closing the address dialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ReaderAddressDialogDismiss(private val showAddressDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit = with(showAddressDialog) { value = false }
}
