/*
 * Returns a handler that starts a full sync through the view model.
 */
package ua.jalvevex.heatmeters.ui

public fun syncNowAction(viewModel: ua.jalvevex.heatmeters.ui.ReaderViewModel): () -> kotlin.Unit {
    return { viewModel.syncNow() }
}
