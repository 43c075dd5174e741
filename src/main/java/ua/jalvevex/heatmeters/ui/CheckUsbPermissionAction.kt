/*
 * Turns the view model's USB permission check into a no-argument callback for buttons.
 */
package ua.jalvevex.heatmeters.ui

internal fun CheckUsbPermissionAction(viewModel: ReaderViewModel): () -> Unit =
    {
        viewModel.checkAndRequestUsbPermission()
    }
