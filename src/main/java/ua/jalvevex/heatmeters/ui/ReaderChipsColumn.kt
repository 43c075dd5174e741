/*
 * Draws a padded column with a header row (a bold label and a badge) and then a wrapping row of
 * filter chips, one chip for each MeterFamily value. A chip shows as selected when the UI state's
 * selectedMeterFamily equals its family. Clicking a chip runs a ReaderFamilySelectAction built
 * from the view model and that family. The state is read through readUiState while each chip is
 * built, so the highlight follows the current UiState. It is a @Composable function object, so it
 * must be invoked inside a composition.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ua.jalvevex.heatmeters.protocol.MeterFamily

class ReaderChipsColumn(private val state: State<UiState>, private val viewModel: ReaderViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("СІМЕЙСТВО ЛІЧИЛЬНИКА (ШВИДКИЙ ВИБІР):", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = readerColor(0xFFFBBF24))
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = readerColor(0xFF0F172A)
                ) {
                    // The badge object is built and invoked in one expression, and it gets the
                    // same State as the chips.
                    ReaderBadgeText(state)()
                }
            }

            // With maxItemsInEachRow set to Int.MAX_VALUE, only the available width decides where
            // a row breaks, and chips wrap onto a new line once a row is full.
            FlowRow(
                modifier = Modifier, 
                horizontalArrangement = Arrangement.spacedBy(6.dp), 
                verticalArrangement = Arrangement.spacedBy(6.dp), 
                maxItemsInEachRow = Int.MAX_VALUE 
            ) {
                // values() returns the families in declaration order, so the chips follow the
                // enum's order and a new enum entry gets its own chip.
                MeterFamily.values().forEach { family ->
                    val isSel = readUiState(state).selectedMeterFamily == family
                    // Only the selected chip's colors are overridden, with the given container
                    // color and a white label, while unselected chips keep the FilterChipDefaults
                    // colors.
                    FilterChip(
                        selected = isSel, 
                        onClick = ReaderFamilySelectAction(viewModel, family), 
                        label = { ReaderFamilyTitleText(family, isSel)() },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = readerColor(0xFF2563EB), selectedLabelColor = Color.White)
                    )
                }
            }
        }
    }
}
