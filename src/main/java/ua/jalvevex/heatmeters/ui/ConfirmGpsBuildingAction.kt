/*
 * Function object that, when invoked, passes the stored nearestB to viewModel.confirmGpsBuilding.
 */
package ua.jalvevex.heatmeters.ui

import ua.jalvevex.heatmeters.data.BuildingInfo

class ConfirmGpsBuildingAction(
    private val viewModel: ReaderViewModel,
    private val nearestB: BuildingInfo
) : (() -> Unit) {
    override fun invoke() {
        viewModel.confirmGpsBuilding(nearestB)
    }
}
