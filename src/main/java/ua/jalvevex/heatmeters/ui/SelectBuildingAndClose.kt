/*
 * Click callback bound to one building. It first hands that building to the view model, then
 * passes false with the address-dialog flag to writeShowAddressDialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.data.BuildingInfo

internal class SelectBuildingAndClose(
    private val viewModel: ReaderViewModel,
    private val building: BuildingInfo,
    private val showAddressDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.selectBuilding(building)
        writeShowAddressDialog(showAddressDialog, false)
    }
}
