/*
 * Callable object that empties the shared Compose state holding the daily archive record chosen
 * for details.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

class CloseRecordDetailsAction(
    private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state makes its Compose readers recompose.
        selectedRecordForDetails.value = null
    }
}
