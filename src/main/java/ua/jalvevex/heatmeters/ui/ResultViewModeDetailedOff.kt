/*
 * Callback that switches the detailed result view off by clearing the shared flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

private class ResultViewModeDetailedOff(private val resultViewModeDetailed: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        resultViewModeDetailed.value = false
    }
}
