/*
 * Draws the details header of the reader screen: a caption row with a GPS button and a map button,
 * then the selected building's address, then building details. Each part reads state.value while
 * composing, so a new UiState value redraws it with current data. The GPS button sends each tap to
 * the view model through RequestGpsLocationClick, and the map button works only through the
 * showMapDialog flag, which the surrounding screen is expected to watch. Until a building is
 * selected, only the caption row and a placeholder address appear.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable function type, so an instance can be passed or invoked wherever
 * composable content without arguments is expected.
 */
class ReaderDetailsContent(
    private val viewModel: ReaderViewModel,
    private val state: State<UiState>,
    private val showMapDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "ОБ'ЄКТ ОБСЛУГОВУВАННЯ:", 
                    fontWeight = FontWeight.SemiBold, 
                    fontSize = 12.sp, 
                    color = readerColor(0xFF38BDF8)
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Surface(
                        modifier = Modifier.clickable { RequestGpsLocationClick(viewModel)() },
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFF0F172A),
                        border = BorderStroke(1.dp, readerColor(0xFF10B981))
                    ) { GpsIndicatorRow(state) }

                    // remember has no keys, so it keeps the first handler made at this position,
                    // along with the first showMapDialog it was given.
                    val mapDialogClick = remember {
                        ShowMapDialogClick(showMapDialog)
                    }

                    Surface(
                        modifier = Modifier.clickable(onClick = mapDialogClick),
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFF0F172A),
                        border = BorderStroke(1.dp, readerColor(0xFF38BDF8))
                    ) { mapActionContent() }
                }
            }

            // Address
            Spacer(Modifier.height(4.dp))
            Text(
                state.value.selectedBuilding?.address ?: "[ 🔍 Автовизначення за лічильником ]",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = LocalContentColor.current
            )

            // The meter and supplier chips and the records line appear only once a building is
            // selected.
            if (state.value.selectedBuilding != null) {
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFF334155)
                    ) { MeterTitleText(state) }

                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFF334155)
                    ) { ReaderSupplierText(state)() }
                }

                Spacer(Modifier.height(4.dp))
                // The non-null assertions depend on the null check above. The summary needs both a
                // non-empty last date and a positive count: a date with a count of 0, or a count
                // of 5 with a null date, both lead to the no-records note.
                if (
                    !state.value.selectedBuilding!!.lastRecordDate.isNullOrEmpty()
                    && state.value.selectedBuilding!!.recordsCount > 0
                ) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFF064E3B)
                    ) { ReaderRecordsInfoText(state)() }
                } else {
                    Surface(shape = RoundedCornerShape(6.dp), color = readerColor(0xFF1E3A8A)) {
                        noRecordsContent()
                    }
                }
            }
        }
    }
}

@Composable
private fun mapActionContent() {
    // The icon and label use the same colour as the map button's border; the icon has no content
    // description because the label already names the action.
    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Map, contentDescription = null, modifier = Modifier.size(13.dp), tint = readerColor(0xFF38BDF8))
        Spacer(Modifier.width(4.dp))
        Text("Карта", color = readerColor(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun noRecordsContent() {
    // Drawn on the dark blue surface when the selected building has no usable record date or
    // count.
    Text(text = "📅 В базі ще немає записів цього лічильника",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = readerColor(0xFF93C5FD), fontSize = 11.sp)
}
