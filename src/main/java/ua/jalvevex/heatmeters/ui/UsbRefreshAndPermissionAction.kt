package ua.jalvevex.heatmeters.ui

/**
 * Reader Action - Refresh USB Status & Check Permissions
 */
class UsbRefreshAndPermissionAction(
    private val viewModel: ReaderViewModel
) : () -> Unit {
    /**
     * Status is refreshed before the permission check, so the check acts on the current device
     * state.
     */
    override fun invoke() {
        viewModel.refreshUsbStatus()
        viewModel.checkAndRequestUsbPermission()
    }
}
