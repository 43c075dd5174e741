/*
 * Draws a full-width clickable row for use inside a lazy list, with a divider below it. A click
 * first clears the building selection in the view model, then passes false with the shared
 * address-dialog flag to writeShowAddressDialog. The caller owns both the view model and the flag;
 * this class only holds references to them.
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

internal class AddressListHeaderItem(
    private val viewModel: ReaderViewModel,
    private val showAddressDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Passes null instead of a building, which is the choice this row's label
                    // offers.
                    viewModel.selectBuilding(null)
                    writeShowAddressDialog(showAddressDialog, false)
                }
                .padding(vertical = 8.dp),
            content = {
                Text(
                    text = "🔍 Автовизначення за лічильником",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        )
        // The divider is drawn after the row, so it separates this header from the items that
        // follow.
        HorizontalDivider()
    }
}
