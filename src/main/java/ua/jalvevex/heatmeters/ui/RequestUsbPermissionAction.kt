package ua.jalvevex.heatmeters.ui

/**
 * Same call as CheckUsbPermissionAction, wrapped in a class instead of a lambda.
 */
internal class RequestUsbPermissionAction(
    private val viewModel: ReaderViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.checkAndRequestUsbPermission()
    }
}
