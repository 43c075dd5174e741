/*
 * Works as a no-argument callback that, when invoked, writes the captured daily archive record
 * into the shared selection state.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

internal class SelectRecordForDetails(private val record: DailyArchiveRecord, private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>) : Function0<Unit> {
    override fun invoke() {
        selectedRecordForDetails.value = record
    }
}
