/*
 * Builds the detail view for one DailyArchiveRecord as five same-styled rounded cards stacked in a
 * vertically scrolling column: energy, mass, temperatures, record date and status. A
 * ReaderRecordContent is created with the record and an hourly flag, then called like a composable
 * function. Each card's content receives the record. The flag is passed only to the status
 * section.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Holds its inputs as constructor state, so the UI for a given record is fixed when the object is
 * created.
 */
class ReaderRecordContent(
    private val rec: DailyArchiveRecord,
    private val isRecHourly: Boolean
) {
    /**
     * As an operator invoke, an instance is called directly, for example ReaderRecordContent(rec,
     * true)(), from inside another composable.
     */
    @Composable
    operator fun invoke() {
        // The scroll state is remembered, so the scroll position survives recomposition but starts
        // at the top for a newly composed view.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(
                    rememberScrollState()
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // All five cards share the same full-width shape and background, and only the content
            // lambda differs.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordEnergyCard(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordMassCard(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderTemperatureRows(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordDateCard(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderStatusSection(isRecHourly, rec) }
        }
    }

}

/**
 * Fourth card: the record's date (or hour) and its kind, the two fields the other cards leave out.
 */
@Composable
private fun ReaderRecordDateCard(rec: DailyArchiveRecord) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("📅 ЗАПИС АРХІВУ:", color = readerColor(0xFF38BDF8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The label comes from the record's own recordType, not the constructor flag: "HOURLY"
            // gives "Година:" and any other value gives "Дата:".
            Text(if (rec.recordType == "HOURLY") "Година:" else "Дата:", color = readerColor(0xFFCBD5E1), fontSize = 12.sp)
            Text(rec.date, color = readerColor(0xFFCBD5E1), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
