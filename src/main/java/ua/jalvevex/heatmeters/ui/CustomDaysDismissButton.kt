package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Unlike CloseCustomDaysDialogAction, this writes the flag directly rather than through
 * writeShowCustomDaysDialog.
 */
internal class CustomDaysDismissButton(
    private val showCustomDaysDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This only closes the custom-days dialog without applying anything; it is the cancel
        // action.
        TextButton(onClick = { showCustomDaysDialog.value = false }, content = { Text("Скасувати") })
    }
}
