/*
 * A no-argument callback bound to one record: invoking it passes that record, together with the
 * shared selection state, to writeSelectedRecordForDetails.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

private class OpenRecordDetailsAction(
    private val rec: DailyArchiveRecord,
    private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>
) : Function0<Unit> {
    override fun invoke() {
                    writeSelectedRecordForDetails(
                        selectedRecordForDetails,
                        rec
                    )
                }
}
