/*
 * Builds a click handler that loads archive records into the dialog state, sets the dialog title
 * and then opens the dialog. Nothing runs when ArchiveClick is called. The UI state and the view
 * model are read only when the returned lambda is invoked, so the handler always uses the newest
 * values.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

internal fun ArchiveClick(viewModel: ReaderViewModel, arcIsHourly: Boolean, state: State<UiState>, activeArchiveRecords: MutableState<List<DailyArchiveRecord>>, activeArchiveTitle: MutableState<String>, showArchiveDialog: MutableState<Boolean>) = {
    // Records from the last readout, or the latest stored archive when there are none
    val arc = state.value.lastResult?.archiveRecords?.ifEmpty { viewModel.getLatestArchive() } ?: viewModel.getLatestArchive()
    activeArchiveRecords.value = arc

    val prefix = if (arcIsHourly) {
        "Погодинний архів"
    } else {
        // Without the hourly flag, the title still gets the hourly label if any record has type
        // HOURLY. An empty list gives the daily label.
        if (arc.any { it.recordType == "HOURLY" }) "Погодинний архів" else "Добовий архів"
    }
    val name = state.value.selectedBuilding?.address
        ?: state.value.lastResult?.address
        ?: "Лічильник"
    val serial = state.value.lastResult?.serialNumber ?: ""
    activeArchiveTitle.value = "$prefix: $name (№ $serial)"
    showArchiveDialog.value = true
}
