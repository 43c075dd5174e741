/*
 * Returns a sync handler. If the last reading is unsynced, it sends one journal entry, or runs a
 * full sync when no entry id exists. Otherwise it only shows a toast.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State

internal fun SyncClick(isLastSynced: Boolean, viewModel: ReaderViewModel, context: Context, state: State<UiState>) = {
    if (!isLastSynced) {
        // Prefer the last reading; otherwise fall back to the newest history entry
        val rId = state.value.lastReadingId ?: state.value.history.firstOrNull()?.id
        if (rId != null) {
            viewModel.syncSingleFromJournal(rId)
        } else {
            // Reached only when there is neither a last reading id nor any history entry.
            viewModel.syncNow()
        }
    } else {
        Toast
            .makeText(context, "✓ Показники вже синхронізовано з сервером!", Toast.LENGTH_SHORT)
            .show()
    }
}
