/*
 * Draws a text button that hides the mode selector dialog when clicked by clearing its state,
 * using the shared close-button content as its label.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ModeSelectorButton(private val showModeSelectorDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showModeSelectorDialog.value = false },
            content = ComposableSingletonsReaderScreenKt.closeButtonContent
        )
    }
}
