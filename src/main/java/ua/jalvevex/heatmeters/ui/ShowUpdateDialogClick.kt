/*
 * Click callback that asks the view model to show the update dialog on each invocation.
 */
package ua.jalvevex.heatmeters.ui

private class ShowUpdateDialogClick(
    private val viewModel: ReaderViewModel
) : Function0<Unit> {

    override fun invoke() {
        viewModel.setShowUpdateDialog(true)
    }
}
