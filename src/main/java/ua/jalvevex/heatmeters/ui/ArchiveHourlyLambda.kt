/*
 * A callable object that, when invoked, sets the view model's archive type to HOURLY.
 */
package ua.jalvevex.heatmeters.ui

import ua.jalvevex.heatmeters.protocol.ArchiveType

class ArchiveHourlyLambda(private val viewModel: ReaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setArchiveType(ArchiveType.HOURLY)
    }
}
