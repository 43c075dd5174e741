package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class SetCustomDaysAction(
    private val viewModel: ReaderViewModel,
    private val tempDaysText: MutableState<String>,
    private val showCustomDaysDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Falls back to 45 days when the input is not a number
        val days = tempDaysText.value.toIntOrNull() ?: 45
        // Clamped to 1..730, so 0 becomes 1 and 1000 becomes 730.
        viewModel.setArchiveDays(days.coerceIn(1, 730))
        // The dialog closes even on unparsable input, which then applies 45 days.
        showCustomDaysDialog.value = false
    }
}
