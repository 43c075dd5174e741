/*
 * Turns an account tap into opening one of two dialogs, chosen by the login flag in shared UI
 * state.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class AccountClickAction(
    private val state: State<UiState>,
    private val showSettingsDialog: MutableState<Boolean>,
    private val showLoginDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, so a later login still routes to settings.
        if (state.value.isLoggedIn) showSettingsDialog.value = true else showLoginDialog.value = true
    }
}
