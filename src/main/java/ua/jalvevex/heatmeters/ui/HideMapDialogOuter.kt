/*
 * Clears the shared map dialog visibility flag, so that dialog is hidden.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal fun HideMapDialogOuter(showMapDialog: MutableState<Boolean>) {
    showMapDialog.value = false
}
