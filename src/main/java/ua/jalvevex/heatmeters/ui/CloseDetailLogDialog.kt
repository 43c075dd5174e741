/*
 * Function object that hides a dialog by setting the shared Compose boolean state to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

class CloseDetailLogDialog(private val showDetailLogDialog: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showDetailLogDialog.value = false
    }
}
