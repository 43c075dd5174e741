/*
 * Wraps the view model's logout call as a no-argument callback.
 */
package ua.jalvevex.heatmeters.ui

internal class ReaderLogoutAction(
    private val viewModel: ReaderViewModel,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        viewModel.logout()
    }
}
