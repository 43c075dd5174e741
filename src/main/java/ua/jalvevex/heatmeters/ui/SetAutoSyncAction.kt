/*
 * Value-change handler that stores the Boolean it receives into autoSyncChecked.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class SetAutoSyncAction(
    private val autoSyncChecked: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
    autoSyncChecked.value = it
    }
}
