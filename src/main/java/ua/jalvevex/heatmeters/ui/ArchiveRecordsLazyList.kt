/*
 * Adds one clickable, striped row per archive record to a lazy list, each followed by a thin
 * divider. The list is read from shared state when invoked, and clicking a row writes that record
 * into the shared selection state.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Implements the (LazyListScope) -> Unit function type, so an instance can be passed directly as
 * lazy list content.
 */
internal class ArchiveRecordsLazyList(
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val isHourly: Boolean,
    private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>
): Function1<LazyListScope, Unit> {
    override fun invoke(
        scope: LazyListScope
    ): Unit {
        val items = activeArchiveRecords.value
        // With a null key, items are identified by position only.
        scope.items(
            count = items.size,
            key = null,
            contentType = { index: Int ->
                null
            },
            itemContent = { index: Int ->
                val rec = items.get(index)
                // Чередование фона по текущей позиции записи в списке
                val idx = activeArchiveRecords.value.indexOf(rec)
                val bgColor = if (idx % 2 == 0) {
                    // Even positions get this color. Because indexOf returns the first equal
                    // record, duplicate records share one stripe, and a missing record gives -1,
                    // which is odd.
                    readerColor(0xFF1E293B)
                } else {
                    readerColor(0xFF131B2A)
                }
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(
                        onClick = remember(rec) { SelectRecordForDetails(rec, selectedRecordForDetails) }
                    ),/* Обработчик нажатия: выбор записи для подробностей */
                    color = bgColor
                ) {
                    // The hourly flag is passed through unchanged.
                    DailyArchiveRow(
                        isHourly = isHourly,
                        record = rec
                    )
                }

                HorizontalDivider(color = readerColor(0xFF334155), thickness = 0.5.dp)
            }
        )
    }
}
