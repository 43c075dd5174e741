/*
 * Cancel TextButton whose click runs DismissSettingsDialogAction on the settings flag, labelled
 * with the shared cancelButtonContent.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsDismissButton(
    private val showSettingsDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    // Remembered without keys, so the first showSettingsDialog holder stays in use.
    TextButton(onClick = remember { DismissSettingsDialogAction(showSettingsDialog) }, content = ComposableSingletonsReaderScreenKt.cancelButtonContent)
    }
}
