/*
 * Shows the login dialog's dismiss button only while no login is in progress; tapping it writes
 * false into the shared showLoginDialog flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.jalvevex.heatmeters.ui.ComposableSingletonsReaderScreenKt

@Composable
internal fun ReaderDismissButton(state: State<UiState>, showLoginDialog: MutableState<Boolean>) {
    // The button disappears while isLoggingIn is true, so the dialog cannot be dismissed from here
    // mid-login.
    if (!(readUiState(state).isLoggingIn)) {
        TextButton(
            onClick = { writeShowLoginDialog(showLoginDialog, false) },
            content = ComposableSingletonsReaderScreenKt.dismissButtonContent
        )
    }
}
