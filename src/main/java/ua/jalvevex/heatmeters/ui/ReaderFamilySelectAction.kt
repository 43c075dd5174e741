/*
 * Bound to one family at construction, invoking it forwards that family to the view model's
 * selectMeterFamily.
 */
package ua.jalvevex.heatmeters.ui

import ua.jalvevex.heatmeters.protocol.MeterFamily

internal class ReaderFamilySelectAction(
    private val viewModel: ReaderViewModel,
    private val family: MeterFamily,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectMeterFamily(family)
    }

}
