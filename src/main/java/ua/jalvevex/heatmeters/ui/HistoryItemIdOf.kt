/*
 * Maps each history item to its id, widened to the Any type.
 */
package ua.jalvevex.heatmeters.ui

public val historyItemIdOf: (ua.jalvevex.heatmeters.data.db.HistoryItem) -> kotlin.Any = { it: ua.jalvevex.heatmeters.data.db.HistoryItem ->
    it.id
}
