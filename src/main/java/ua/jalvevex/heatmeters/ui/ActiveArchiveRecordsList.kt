/*
 * Supplies the body of a lazy list: each call reads the current archive records once and emits one
 * row per record, built by ReaderRecordItem from the whole list, both shared states, the hourly
 * flag and the row's index.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

private class ActiveArchiveRecordsList(
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>,
    private val isHourly: Boolean
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
            val items = readActiveArchiveRecords(activeArchiveRecords)
            // With key set to null, rows are identified by position, so inserting or removing a
            // record shifts the identity of every row after it.
            lazyColumn.items(
                count = items.size,
                key = null,
                itemContent = { index -> ReaderRecordItem(
                    items,
                    activeArchiveRecords,
                    selectedRecordForDetails,
                    isHourly
                )(this, index) }
            )
        }
}
