/*
 * Displays the selected building's supplier name, shortening two known full supplier names to
 * brief labels before rendering.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderSupplierText(
    private val state: State<UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // selectedBuilding must be set, or the !! throws NullPointerException.
        val b = state.value.selectedBuilding!!
        // Each replace matches one exact full name, so any other supplier text passes through
        // unchanged, including variants in spacing or quotes.
        val supplierShort = b.supplier
            .replace("КПТМ «Криворіжтепломережа»", "Тепломережа")
            .replace("АТ «Криворізька теплоцентраль»", "Теплоцентраль")
        Text(text = supplierShort, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = readerColor(0xFF93C5FD), fontSize = 12.sp)
    }

}
