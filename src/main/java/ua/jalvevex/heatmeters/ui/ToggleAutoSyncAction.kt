/*
 * Click handler that inverts autoSyncChecked: true becomes false and false becomes true.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ToggleAutoSyncAction(
    private val autoSyncChecked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
    autoSyncChecked.value = !autoSyncChecked.value
    }
}
