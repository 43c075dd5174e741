package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

class ReaderContent4_31(
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val isHourly: Boolean,
    private val archiveViewModeDetailed: MutableState<Boolean>,
    private val selectedRecordForDetails: MutableState<DailyArchiveRecord?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With no records the method returns early, so no header, divider or empty list is drawn.
        if (activeArchiveRecords.value.isEmpty()) {
            Text("В архіві немає збережених записів для цього об'єкта.")
            return
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            // The flag switches between a compact five-column table and a wide detailed table;
            // both read the same record list.
            if (!archiveViewModeDetailed.value) {
                // Titles depend on whether the records are hourly or daily, and the same flag
                // picks the date format in each row.
                val col1Title = if (isHourly) "Час" else "Дата"
                val col2Title = if (isHourly) "Год, Гкал" else "Доба, Гкал"
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
                    color = readerColor(0xFF0F172A)
                ) {
                    // The weights (1, 1.2, 1, 1, 1) and the 8 dp start paddings must match the
                    // data rows below, or the columns will not line up.
                    Row(modifier = Modifier.padding(12.dp)) {
                        Text(col1Title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), color = Color.White)
                        Text(col2Title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.2f).padding(start = 8.dp), color = Color.White)
                        Text("G1, кгс", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp), color = Color.White)
                        Text("G2, кгс", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp), color = Color.White)
                        Text("P1, кгс/см^2", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp), color = Color.White)
                    }
                }
                HorizontalDivider(thickness = 1.dp, color = readerColor(0xFF334155))
                // Height is capped at 70% of the available height so the list gets a bounded
                // height inside the Column; the header stays fixed above it.
                LazyColumn(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f)) {
                    items(activeArchiveRecords.value) { item ->
                        val dateStr = if (isHourly) {
                            "%02d".format(item.hour)
                        } else {
                            "%02d.%02d.%02d".format(item.day, item.month, item.year)
                        }
                        // Padding is applied before clickable, so the 12 dp margin is outside the
                        // tappable area. A tap stores the item as the selected record.
                        Row(modifier = Modifier.fillMaxWidth().padding(12.dp).clickable { selectedRecordForDetails.value = item }) {
                            Text(dateStr, modifier = Modifier.weight(1f), color = readerColor(0xFF0F172A))
                            Text("%.4f".format(item.totalCalculatedEnergyGCal), modifier = Modifier.weight(1.2f).padding(start = 8.dp), color = readerColor(0xFF0F172A))
                            Text("%.1f".format(item.flowG1Kgs), modifier = Modifier.weight(1f).padding(start = 8.dp), color = readerColor(0xFF0F172A))
                            Text("%.1f".format(item.flowG2Kgs), modifier = Modifier.weight(1f).padding(start = 8.dp), color = readerColor(0xFF0F172A))
                            Text("%.2f".format(item.pressureP1Bar), modifier = Modifier.weight(1f).padding(start = 8.dp), color = readerColor(0xFF0F172A))
                        }
                        HorizontalDivider(thickness = 1.dp, color = readerColor(0xFF334155))
                    }
                }
            } else {
                // The detailed table is wider than the screen, so it scrolls horizontally
                val hScrollState = rememberScrollState()
                // The horizontal scroll sits on the outer Column, so the header and the rows
                // scroll together and stay aligned.
                Column(modifier = Modifier.fillMaxWidth().horizontalScroll(hScrollState)) {
                    Surface(
                        modifier = Modifier.width(960.dp),
                        shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
                        color = readerColor(0xFF0F172A)
                    ) {
                        Row(modifier = Modifier.padding(12.dp)) {
                            Text(if (isHourly) "Час" else "Дата", fontWeight = FontWeight.Bold, modifier = Modifier.width(120.dp))
                            Text("Про\nкв", fontWeight = FontWeight.Bold, modifier = Modifier.width(45.dp).padding(horizontal = 4.dp))
                            Text("Т1, °C", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("Т2, °C", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("υ1, м/с", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("υ2, м/с", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("rhoVT", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("rhoT", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("rho", fontWeight = FontWeight.Bold, modifier = Modifier.width(70.dp).padding(horizontal = 4.dp))
                            Text("Qs", fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp).padding(horizontal = 4.dp))
                            Text("alpha", fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp).padding(horizontal = 4.dp))
                            Text("General p", fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp).padding(horizontal = 4.dp))
                            Text("Rem time", fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp).padding(horizontal = 4.dp))
                        }
                    }
                    HorizontalDivider(thickness = 1.dp, color = readerColor(0xFF334155))
                    // Each column width here must equal its header cell width above (120, 45,
                    // 60…), and cells must stay in the same order, or values drift under the wrong
                    // titles. The widths sum to 895 dp, plus 24 dp row padding gives 919 dp, which
                    // fits inside the 960 dp table width.
                    LazyColumn(modifier = Modifier.width(960.dp).fillMaxHeight(0.7f)) {
                        items(activeArchiveRecords.value) { item ->
                            val dateStr = if (isHourly) {
                                "%02d:00".format(item.hour)
                            } else {
                                "%02d.%02d.%02d".format(item.day, item.month, item.year)
                            }
                            Row(modifier = Modifier.fillMaxWidth().padding(12.dp).clickable { selectedRecordForDetails.value = item }) {
                                Text(dateStr, modifier = Modifier.width(120.dp), color = readerColor(0xFF0F172A))
                                // The number formats set the displayed precision per column, for
                                // example "%.0f" shows 997.6 as "998". Rounding happens only on
                                // display.
                                Text("%.2f".format(item.pressureG1Mpa), modifier = Modifier.width(45.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.1f".format(item.temperatureT1C), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.1f".format(item.temperatureT2C), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.2f".format(item.flowG1Kgs), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.2f".format(item.flowG2Kgs), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.0f".format(item.rhoVT), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.0f".format(item.rhoTsat), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.0f".format(item.rho), modifier = Modifier.width(70.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.4f".format(item.totalCalculatedEnergyGCal), modifier = Modifier.width(80.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.2f".format(item.kAlpha), modifier = Modifier.width(60.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.0f".format(item.multiplierP), modifier = Modifier.width(80.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                                Text("%.1f".format(item.kChi), modifier = Modifier.width(80.dp).padding(horizontal = 4.dp), color = readerColor(0xFF0F172A))
                            }
                            HorizontalDivider(thickness = 1.dp, color = readerColor(0xFF334155))
                        }
                    }
                }
            }
        }
    }
}
