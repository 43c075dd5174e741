/*
 * Returns a handler that syncs only the given history item, identified by its id.
 */
package ua.jalvevex.heatmeters.ui

public fun syncSingleAction(viewModel: ua.jalvevex.heatmeters.ui.ReaderViewModel, item: ua.jalvevex.heatmeters.data.db.HistoryItem): () -> kotlin.Unit {
    return { viewModel.syncSingleFromJournal(item.id) }
}
