/*
 * Returns a handler that asks the view model for share text built from the last result. It passes
 * that text to shareReport with a subject naming the meter's serial number.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.runtime.State

internal fun ShareClick(viewModel: ReaderViewModel, context: Context, state: State<UiState>) = {
    val shareText = viewModel.generateShareText(
        state.value.lastResult
    )
    val lastResult = state.value.lastResult
    shareReport(context, shareText, "Звіт по лічильнику ${lastResult?.serialNumber}")
}
