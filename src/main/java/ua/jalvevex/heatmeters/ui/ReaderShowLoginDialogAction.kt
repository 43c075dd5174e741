/*
 * Opens the login dialog by setting the shared flag it was given to true.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ReaderShowLoginDialogAction(
    private val showLoginDialog: MutableState<Boolean>,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        showLoginDialog.value = true
    }
}
