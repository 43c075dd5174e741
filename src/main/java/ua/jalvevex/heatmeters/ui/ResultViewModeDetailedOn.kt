/*
 * Callback that switches the detailed result view on by setting the shared flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

private class ResultViewModeDetailedOn(private val resultViewModeDetailed: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        resultViewModeDetailed.value = true
    }
}
