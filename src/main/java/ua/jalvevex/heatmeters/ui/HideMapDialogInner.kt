/*
 * Closes the map dialog by setting its shared visibility flag to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

private fun HideMapDialogInner(showMapDialog: MutableState<Boolean>) {
    showMapDialog.value = false
}
