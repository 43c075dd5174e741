/*
 * Builds the history card body. A row of three count badges comes first. A sync button follows
 * when unsynced readouts exist. Below that is either an empty-state message or a lazy list of
 * readout cards. The badge counts come from the synced and unsynced lists passed in, while the
 * list and the syncing flags are read from the shared UI state on each recomposition. The archive
 * and log dialog states are not used here but are passed unchanged to every item card, so all
 * cards share one set of dialog state.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.data.db.HistoryItem
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Implements the composable function type, so an instance can be passed straight into a content
 * slot; each recomposition reads current values through the held state references.
 */
class HistoryCardContent(
    private val unsyncedItems: List<HistoryItem>,
    private val state: State<UiState>,
    private val syncedItems: List<HistoryItem>,
    private val viewModel: ReaderViewModel,
    private val context: Context,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val activeArchiveTitle: MutableState<String>,
    private val showArchiveDialog: MutableState<Boolean>,
    private val activeLogTitle: MutableState<String>,
    private val activeLogContent: MutableState<String>,
    private val showDetailLogDialog: MutableState<Boolean>
) : @Composable () -> Unit {
  @Composable
  public override fun invoke() {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Row(modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment =
              Alignment.CenterVertically) {
        // The total badge receives the whole state, while the other two badges only see the lists
        // given to the constructor.
        Surface(shape = RoundedCornerShape(6.dp), color = readerColor(0xFF1E293BL),
            content = { TotalCountText(state = state) })
        Surface(shape = RoundedCornerShape(6.dp), color = readerColor(0xFF064E3BL),
            content = { SyncedCountText(syncedItems = syncedItems) })
        // The unsynced badge changes colour while at least one unsynced readout exists, and uses
        // the total badge's colour when the list is empty.
        Surface(shape = RoundedCornerShape(6.dp), color = if (unsyncedItems.isNotEmpty()) {
          readerColor(0xFF7F1D1DL)
        } else {
          readerColor(0xFF1E293BL)
        },
            content =             { UnsyncedCountText(unsyncedItems = unsyncedItems) }
            )
      }

      // With nothing left to sync, the button is left out entirely rather than shown disabled.
      if (unsyncedItems.isNotEmpty()) {
        // The button is disabled while a sync runs, so a second sync cannot start; its label reads
        // the same flag, so both update on the same recomposition.
        Button(onClick = syncNowAction(viewModel = viewModel), modifier =
            Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled =
            !state.value.isSyncing, shape = RoundedCornerShape(8.dp)
            , colors = ButtonDefaults.buttonColors(containerColor =
            readerColor(0xFF0284C7L), contentColor = Color.White)) {
          androidx.compose.material3.Text(text = if (state.value.isSyncing)
              "Синхронізуємо архіви..." else
              "Вибрати архів для синхронізації", fontWeight =
              FontWeight.Bold, fontSize = 14.sp)
        }
      }

      // The empty check uses the state's history, not the two lists above, so the message depends
      // only on that list.
      if (state.value.history.isEmpty()) {
        androidx.compose.material3.Text(text = "Поки що немає збережених записів зняття.",
            fontSize = 13.sp, color = Color.Gray, modifier = Modifier.padding(vertical = 16.dp))
      } else {
        // The 420 dp cap gives the lazy list a bounded height, so it scrolls within its own area
        // instead of growing with the number of readouts.
        androidx.compose.foundation.lazy.LazyColumn(modifier =
            Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement =
            Arrangement.spacedBy(8.dp), content =             ReaderContentItems(state = state, viewModel = viewModel,
            context = context, activeArchiveRecords = activeArchiveRecords,
            activeArchiveTitle = activeArchiveTitle, showArchiveDialog = showArchiveDialog,
            activeLogTitle = activeLogTitle, activeLogContent = activeLogContent,
            showDetailLogDialog = showDetailLogDialog)
            )
      }

    }
  }
}

/**
 * History list content: one card per saved readout, keyed by its id. A card shows as syncing while
 * its readout is the one being synced.
 */
private fun ReaderContentItems(
    state: State<UiState>,
    viewModel: ReaderViewModel,
    context: Context,
    activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    activeArchiveTitle: MutableState<String>,
    showArchiveDialog: MutableState<Boolean>,
    activeLogTitle: MutableState<String>,
    activeLogContent: MutableState<String>,
    showDetailLogDialog: MutableState<Boolean>
): LazyListScope.() -> Unit = {
  items(state.value.history, key = historyItemIdOf) { item ->
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = readerColor(0xFF1E293BL)) {
      // Only the card whose id equals the state's syncing id gets true; with syncing id 7, only
      // card 7 shows as syncing. The content object is built and invoked at once on every
      // recomposition.
      ReaderHistoryItemContent(item, state.value.syncingItemId == item.id, viewModel, context, activeArchiveRecords,
          activeArchiveTitle, showArchiveDialog, activeLogTitle, activeLogContent, showDetailLogDialog)()
    }
  }
}
