/*
 * Passes the archive records and title held in two shared states to the view model's clipboard
 * copy, as a no-argument callback.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

class CopyShownArchiveAction(
    private val viewModel: ReaderViewModel,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val activeArchiveTitle: MutableState<String>
) : Function0<Unit> {
  public override fun invoke() {
    viewModel.copyArchiveToClipboard(activeArchiveRecords.value, activeArchiveTitle.value)
  }
}
