/*
 * Returns a text-change callback that stores each new username string into the shared
 * loginUsername state as given.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.ui.ReaderContentState

internal fun ReaderUsernameChange(loginUsername: MutableState<String>): Function1<String,Unit> {
    return { it ->
        ReaderContentState.writeLoginUsername(loginUsername, it)
    }
}
