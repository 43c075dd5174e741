package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

/**
 * Returns a fresh lambda that starts the optical head test and opens the logs dialog, where its
 * progress is logged.
 */
internal fun TestOpticalHeadAction(viewModel: ReaderViewModel, showLogsDialog: MutableState<Boolean>): () -> Unit =
    {
        viewModel.testOpticalHead()
        showLogsDialog.value = true
    }
