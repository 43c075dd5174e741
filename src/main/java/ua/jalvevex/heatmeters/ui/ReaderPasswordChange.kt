/*
 * Returns a text-change callback that stores each new password string into the shared
 * loginPassword state as given.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.ui.ReaderContentState

internal fun ReaderPasswordChange(loginPassword: MutableState<String>): Function1<String,Unit> {
    return { it ->
        ReaderContentState.writeLoginPassword(loginPassword, it)
    }
}
