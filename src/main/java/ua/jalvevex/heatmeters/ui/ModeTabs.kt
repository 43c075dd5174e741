/*
 * Draws two tabs bound to one shared integer state, with index 0 for the optical head and index 1
 * for the COM cable; clicking a tab stores its index, and reading that state makes both tabs
 * update.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ModeTabs(private val selectedTab: MutableIntState) {
    @Composable
    operator fun invoke() {
        // The selected flag and the bold weight test the same index, so the selected tab's label
        // is the bold one; any other index selects neither tab.
        Tab(
            selected = selectedTab.intValue == 0,
            onClick = { selectedTab.intValue = 0 },
            text = {
                Text(
                    "🔦 Оптоголовка",
                    fontSize = 13.sp,
                    fontWeight = if (selectedTab.intValue == 0) FontWeight.Bold else FontWeight.Normal
                )
            }
        )
        Tab(
            selected = selectedTab.intValue == 1,
            onClick = { selectedTab.intValue = 1 },
            text = {
                Text(
                    "🔌 Шнур (COM-кабель)",
                    fontSize = 13.sp,
                    fontWeight = if (selectedTab.intValue == 1) FontWeight.Bold else FontWeight.Normal
                )
            }
        )
    }
}
