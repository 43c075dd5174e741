/*
 * Wraps the view model's update check, called with false, as a no-argument callback.
 */
package ua.jalvevex.heatmeters.ui

internal class ReaderCheckUpdatesAction(
    private val viewModel: ReaderViewModel,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        viewModel.checkForUpdates(false)
    }
}
