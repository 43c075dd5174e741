/*
 * Wraps the view model's GPS location request as a no-argument click callback that forwards every
 * invocation.
 */
package ua.jalvevex.heatmeters.ui

internal class RequestGpsLocationClick(
    private val viewModel: ReaderViewModel
) : Function0<Unit> {

    override fun invoke() {
        viewModel.requestGpsLocation()
    }
}
