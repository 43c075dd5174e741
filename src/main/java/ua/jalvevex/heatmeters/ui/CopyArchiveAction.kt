/*
 * Click handler that passes the current archive records and title to copyArchiveToClipboard,
 * reading both states at click time.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

internal class CopyArchiveAction(
    private val viewModel: ReaderViewModel,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val activeArchiveTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        viewModel.copyArchiveToClipboard(
            activeArchiveRecords.value,
            activeArchiveTitle.value,
        )
    }
}
