/*
 * Renders a text button with a cancel label for the address dialog. Clicking it passes the
 * caller's shared flag and false to writeShowAddressDialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AddressDialogDismissButton(
    private val showAddressDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { writeShowAddressDialog(showAddressDialog, false) },
            content = {
                Text("Скасувати")
            }
        )
    }
}
