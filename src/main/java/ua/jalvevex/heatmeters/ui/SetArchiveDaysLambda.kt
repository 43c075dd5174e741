package ua.jalvevex.heatmeters.ui

/**
 * Passes recDays through unchanged, including null, to setArchiveDays.
 */
class SetArchiveDaysLambda(private val viewModel: ReaderViewModel, private val recDays: Int?) : () -> Unit {
    override fun invoke() {
        viewModel.setArchiveDays(recDays)
    }
}
