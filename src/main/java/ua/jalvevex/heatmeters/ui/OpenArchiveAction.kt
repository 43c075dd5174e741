/*
 * Builds a click handler that loads the archive stored for one history item, picks an hourly or
 * daily title for it, and opens the archive dialog through three shared state holders.
 */
package ua.jalvevex.heatmeters.ui

public fun openArchiveAction(viewModel: ua.jalvevex.heatmeters.ui.ReaderViewModel, item: ua.jalvevex.heatmeters.data.db.HistoryItem, activeArchiveRecords: androidx.compose.runtime.MutableState<kotlin.collections.List<ua.jalvevex.heatmeters.protocol.DailyArchiveRecord>>, activeArchiveTitle: androidx.compose.runtime.MutableState<kotlin.String>, showArchiveDialog: androidx.compose.runtime.MutableState<kotlin.Boolean>): () -> kotlin.Unit {
    return {
        // The archive is fetched when the handler runs, not when it is built, so each click reads
        // the current records.
        val arc = viewModel.getArchiveForReading(item.id)
        activeArchiveRecords.value = arc
        // Hourly records are marked by type or carry a time part after the date
        val isHour = arc.any { it: ua.jalvevex.heatmeters.protocol.DailyArchiveRecord ->
            it.recordType == "HOURLY" || it.date.contains(" ")
        }
        val prefix = if (isHour) "Погодинний архів" else "Добовий архів"
        activeArchiveTitle.value = "$prefix: ${item.address} (№ ${item.meterSerial})"
        showArchiveDialog.value = true
    }
}
