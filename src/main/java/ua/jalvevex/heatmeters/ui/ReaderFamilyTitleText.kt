/*
 * Shows one meter family's title. The selection flag is fixed at construction, so a new instance
 * is needed when the selection changes.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ua.jalvevex.heatmeters.protocol.MeterFamily

internal class ReaderFamilyTitleText(
    private val family: MeterFamily,
    private val isSel: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Bold marks the selected family; the others stay at normal weight.
        Text(text = family.title, fontSize = 12.sp,
            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal)
    }

}
