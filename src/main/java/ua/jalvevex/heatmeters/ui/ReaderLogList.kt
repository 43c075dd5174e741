/*
 * Fills a lazy list with one ReaderLogItem row per log line, with no keys and a null content type
 * for every row.
 */
package ua.jalvevex.heatmeters.ui

internal class ReaderLogList(
    private val logLines: List<String>
) : kotlin.jvm.functions.Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(listScope: androidx.compose.foundation.lazy.LazyListScope) {
        val logItem = ReaderLogItem(logLines)
        // With key = null, rows are identified by their position.
        listScope.items(
            count = logLines.size,
            key = null,
            contentType = ReaderLogContentTypeOf(ReaderLogNoContentType, logLines),
            itemContent = { index -> logItem(index) }
        )
    }
}
