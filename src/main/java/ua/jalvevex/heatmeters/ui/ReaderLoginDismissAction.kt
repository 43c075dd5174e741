/*
 * Closes the login dialog on dismiss, but leaves it open while a login is still in progress.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ReaderLoginDismissAction(
    private val state: State<UiState>,
    private val showLoginDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!state.value.isLoggingIn) showLoginDialog.value = false
    }
}
