/*
 * Wraps copying the view model's logs to the clipboard as a no-argument callback.
 */
package ua.jalvevex.heatmeters.ui

internal class CopyLogsAction(
    private val viewModel: ReaderViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.copyLogsToClipboard()
    }
}
