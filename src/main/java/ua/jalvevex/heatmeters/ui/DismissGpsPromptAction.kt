/*
 * Function object that, when invoked, calls viewModel.dismissGpsPrompt with no arguments.
 */
package ua.jalvevex.heatmeters.ui

class DismissGpsPromptAction(
    private val viewModel: ReaderViewModel
) : (() -> Unit) {
    override fun invoke() {
        viewModel.dismissGpsPrompt()
    }
}
