/*
 * Apply button for the custom days dialog. Its SetCustomDaysAction turns non-numeric text into 45,
 * clamps the number to 1..730 (for example 1000 becomes 730), passes it to the view model and
 * closes the dialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CustomDaysButton(
    viewModel: ReaderViewModel,
    tempDaysText: MutableState<String>,
    showCustomDaysDialog: MutableState<Boolean>,
) {
    Button(
        onClick = SetCustomDaysAction(
            viewModel = viewModel,
            tempDaysText = tempDaysText,
            showCustomDaysDialog = showCustomDaysDialog,
        ),
        content = { ApplyCustomDaysButtonText() },
    )
}

@Composable
private fun ApplyCustomDaysButtonText() {
    Text("Застосувати")
}
