/*
 * Returns a handler whose only effect is setting the history dialog flag to true.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal fun HistoryClick(showHistoryDialog: MutableState<Boolean>) = {
    showHistoryDialog.value = true
}
