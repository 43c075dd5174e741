package ua.jalvevex.heatmeters.ui

/**
 * Returns a fresh lambda that asks the view model to check or request USB permission.
 */
internal fun ReaderContent13Action1(viewModel: ReaderViewModel): () -> Unit =
    {
        viewModel.checkAndRequestUsbPermission()
    }
