/*
 * Hides the mode selector dialog by setting its visibility state to false when invoked.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class HideModeSelectorDialog(private val showModeSelectorDialog: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showModeSelectorDialog.value = false
    }
}
