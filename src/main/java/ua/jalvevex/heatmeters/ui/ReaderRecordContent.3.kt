package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Renders one archive record as five stacked cards; only the last card receives isRecHourly, so
 * the first four parts render the same for hourly and daily records.
 */
class ReaderRecordContent(
    private val rec: DailyArchiveRecord,
    private val isRecHourly: Boolean
) {
    @Composable
    operator fun invoke() {
        // Vertical scroll lets all five cards stay reachable when they exceed the screen height;
        // fillMaxWidth keeps every card the same width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(
                    rememberScrollState()
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // All five cards share the same shape and color, so a style change must be repeated in
            // each Surface to keep them uniform.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordPart1(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordPart2(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordPart3(rec) }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordPart4(rec) }

            // Fifth card takes isRecHourly first, then the record, unlike the other parts.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF1E293B)
            ) { ReaderRecordPart5(isRecHourly, rec) }
        }
    }

}
