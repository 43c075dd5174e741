/*
 * Fills a lazy column with one row per log line from the current UI state.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

internal class ReaderLogsListScope(
    private val stateDelegate: State<UiState>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        val logs = stateDelegate.value.logs
        lazyColumn.items(
            count = logs.size,
            key = null,
            contentType = LogContentTypeLambda(LogContentType, logs),
            itemContent = { index -> LogLineItem(logs)(this, index) },
        )
    }
}
