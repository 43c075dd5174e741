/*
 * Shows the selected building's meter type and serial number as one small amber caption; for
 * example, type "A" and serial "7" give "A (№ 7)".
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MeterTitleText(state: State<UiState>) {
    // Both !! dereferences throw if no building is selected, so this should only be composed once
    // one is.
    val meterLabel = state.value.selectedBuilding!!.meterType +
        " (\u2116 " + state.value.selectedBuilding!!.serialNumber + ")"

    Text(
        text = meterLabel,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = readerColor(0xFFFCD34D),
        fontSize = 12.sp
    )
}
