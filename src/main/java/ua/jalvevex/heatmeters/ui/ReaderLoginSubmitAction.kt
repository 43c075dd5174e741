/*
 * Sends the entered username and password to the view model's login and closes the login dialog
 * only when the callback reports success.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ReaderLoginSubmitAction(
    private val viewModel: ReaderViewModel,
    private val loginUsername: MutableState<String>,
    private val loginPassword: MutableState<String>,
    private val showLoginDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.login(ReaderContentState.loginUsernameValue(loginUsername), ReaderContentState.loginPasswordValue(loginPassword)) { success, _ ->
            if (success) {
                // On failure the dialog stays open.
                showLoginDialog.value = false
            }
        }
    }
}
