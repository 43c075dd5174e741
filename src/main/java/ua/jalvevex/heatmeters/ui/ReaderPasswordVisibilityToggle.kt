/*
 * Returns a click callback that flips the shared passwordVisible flag. It reads the current value
 * on each call, not when the callback is created.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.ui.ReaderContentState

internal fun ReaderPasswordVisibilityToggle(passwordVisible: MutableState<Boolean>): Function0<Unit> {
    return {
        ReaderContentState.writePasswordVisible(passwordVisible, ReaderContentState.readPasswordVisible(passwordVisible).not())
    }
}
