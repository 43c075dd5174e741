/*
 * Click handler that turns off detailed archive view by setting the shared flag to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class CloseDetailedModeAction(
    private val archiveViewModeDetailed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        archiveViewModeDetailed.value = false
    }
}
