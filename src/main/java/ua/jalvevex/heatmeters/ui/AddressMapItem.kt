/*
 * Draws a full-width clickable row for a lazy list that moves the user from the address dialog to
 * the map dialog, with a divider below it. The caller supplies both flags. A click passes false
 * for the address flag and true for the map flag to their write helpers, in that order.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class AddressMapItem(
    private val showAddressDialog: MutableState<Boolean>,
    private val showMapDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The address flag is written first, then the map flag, both inside the same
                    // click handler.
                    writeShowAddressDialog(showAddressDialog, false)
                    writeShowMapDialog(showMapDialog, true)
                }
                .padding(vertical = 8.dp),
            content = {
                Text(
                    text = "🗺 Обрати на карті",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        )
        HorizontalDivider()
    }
}
