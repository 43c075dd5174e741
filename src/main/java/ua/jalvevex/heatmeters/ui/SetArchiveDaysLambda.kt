package ua.jalvevex.heatmeters.ui

/**
 * Passes recDays to setArchiveDays; while no recommended depth is known (null) it does nothing.
 */
class SetArchiveDaysLambda(private val viewModel: ReaderViewModel, private val recDays: Int?) : () -> Unit {
    override fun invoke() {
        recDays?.let { viewModel.setArchiveDays(it) }
    }
}
