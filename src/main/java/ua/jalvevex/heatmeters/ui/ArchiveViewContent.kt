/*
 * Draws the header and mode switch for an archive view: a title line with the record count and a
 * save button, the archive title, and two tiles that pick between a tabular and a detailed mode.
 * All the state it shows comes from MutableState holders that the caller owns and passes in.
 * Reading their `.value` here makes the content recompose when they change. A tile tap writes
 * `archiveViewModeDetailed`, and both tiles then recolor together. The records themselves are not
 * drawn here; only their count is shown.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * The body is written as an expression that returns the Column, and the parameter list has no
 * Modifier, so the caller cannot size or pad this block from outside.
 */
@Composable
internal fun ArchiveViewContent(
    typeTitle: String,
    unitTitle: String,
    activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    viewModel: ReaderViewModel,
    activeArchiveTitle: MutableState<String>,
    archiveViewModeDetailed: MutableState<Boolean>,
    isHourly: Boolean
) = Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The count comes from the list as it is now. For example, 24 records give "typeTitle (24
        // unitTitle)". An empty list shows 0.
        Text(
            "$typeTitle (${activeArchiveRecords.value.size} $unitTitle)",
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
        // The title and records are read when the button is clicked, not when the view is
        // composed, so the snapshot gets whatever the states hold at that moment.
        IconButton(
            onClick = {
                viewModel.saveArchiveSnapshot(
                    title = activeArchiveTitle.value,
                    records = activeArchiveRecords.value
                )
            }
        ) {
            Icon(
                imageVector = Icons.Default.Save,
                contentDescription = "Сохранить архив в snapshot"
            )
        }
    }
    // This is the same title that is passed to the snapshot save, so the user sees the name the
    // save will use.
    Text(
        activeArchiveTitle.value,
        color = readerColor(0xFF94A3B8),
        fontSize = 12.sp
    )

    Spacer(Modifier.height(6.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 1f and 1.3f split the width left after the 8 dp gap into about 43% and 57%.
        // This tile is shown as selected (blue) while the flag is false, and tapping it sets the
        // flag to false again even if it is already false.
        Surface(
            modifier = Modifier
                .weight(1f)
                .clickable { archiveViewModeDetailed.value = false },
            shape = RoundedCornerShape(8.dp),
            color = if (!archiveViewModeDetailed.value) readerColor(0xFF0284C7) else readerColor(0xFF1E293B),
            border = BorderStroke(
                1.dp,
                if (!archiveViewModeDetailed.value) readerColor(0xFF38BDF8) else readerColor(0xFF334155)
            )
        ) {
            Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)) {
                Text(
                    text = "Табличный",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // Here readerColor wraps the chosen literal instead of being called on each branch. This
        // tile turns green only while the flag is true.
        Surface(
            modifier = Modifier
                .weight(1.3f)
                .clickable { archiveViewModeDetailed.value = true },
            shape = RoundedCornerShape(8.dp),
            color = readerColor(if (archiveViewModeDetailed.value) 0xFF047857 else 0xFF1E293B),
            border = BorderStroke(
                1.dp,
                readerColor(if (archiveViewModeDetailed.value) 0xFF34D399 else 0xFF334155)
            )
        ) {
            Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)) {
                // Only the label depends on isHourly, and the click still sets the same single
                // flag either way.
                Text(
                    text = if (isHourly) "Детальный (час/день/мес/год)" else "Детальный (день/мес/год)",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }

}
