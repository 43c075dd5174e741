/*
 * Renders one saved meter readout as a card: a header with the address and a sync-state badge, a
 * line with meter identity and energy total, a line with temperatures or timestamp and the archive
 * count, then a row of action buttons. The class is built with the item, a flag saying whether
 * this item is being synced now, the view model, a context and six MutableState holders owned by
 * the caller. Buttons either write into those holders, so the caller can open its archive or log
 * dialog, or call sync and share actions. The small private composables below supply fixed badge
 * and button labels, and two factory functions build click lambdas.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.data.db.HistoryItem
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * The archive holders are only handed to openArchiveAction, and the log holders are only written
 * by ReaderItemLogClick. This class reads none of them itself, so the caller must observe them to
 * show the dialogs.
 */
internal class ReaderHistoryItemContent(
    private val item: HistoryItem,
    private val isThisSyncing: Boolean,
    private val viewModel: ReaderViewModel,
    private val context: Context,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val activeArchiveTitle: MutableState<String>,
    private val showArchiveDialog: MutableState<Boolean>,
    private val activeLogTitle: MutableState<String>,
    private val activeLogContent: MutableState<String>,
    private val showDetailLogDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 makes the address take whatever width the badge leaves, so a long
                // address wraps instead of pushing the badge off the row.
                Text(
                    text = item.address,
                    modifier = Modifier.weight(1.0f).padding(end = 6.dp),
                    color = LocalContentColor.current,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                // The badge follows a fixed priority: syncing, then unsynced, then synced. For
                // example, an unsynced item with isThisSyncing true shows the syncing badge, which
                // has no click handler, so the badge cannot start a second sync while one is
                // running.
                if (isThisSyncing) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = readerColor(0xFF0284C7),
                        contentColor = Color.White
                    ) {
                        ReaderSyncingBadge()
                    }
                } else if (!item.isSynced) {
                    // Tapping the red badge runs the same syncSingleAction as the sync button at
                    // the end of the action row.
                    Surface(
                        modifier = Modifier.clickable(onClick = syncSingleAction(viewModel, item)),
                        shape = RoundedCornerShape(8.dp),
                        color = readerColor(0xFFDC2626),
                        contentColor = Color.White,
                        border = BorderStroke(1.dp, readerColor(0xFFF87171))
                    ) {
                        ReaderUnsyncedBadge()
                    }
                } else {
                    // For an item that is already synced, tapping the badge only calls
                    // alreadySavedToastAction with the context and does not touch the view model.
                    Surface(
                        modifier = Modifier.clickable(onClick = alreadySavedToastAction(context)),
                        shape = RoundedCornerShape(8.dp),
                        color = readerColor(0xFF059669),
                        contentColor = Color.White,
                        border = BorderStroke(1.dp, readerColor(0xFF34D399))
                    ) {
                        ReaderSyncedBadge()
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Model and serial are inserted as stored, so an empty serial gives "(№ )".
                Text(
                    text = "${item.meterModel} (№ ${item.meterSerial})",
                    color = readerColor(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Text(
                    text = "🔥 ${item.energyTotal} ${item.energyUnit}",
                    color = readerColor(0xFFFBBF24),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Temperatures replace the timestamp when either one is above zero. For example,
                // t1=0.0 and t2=45.5 shows "T1=0.0° T2=45.5°". When both are 0.0 or below,
                // item.timestamp is shown instead.
                val displayDate = if (item.t1 > 0.0 || item.t2 > 0.0) "T1=${item.t1}° T2=${item.t2}°" else item.timestamp

                Text(
                    text = displayDate,
                    color = readerColor(0xFF94A3B8),
                    fontSize = 12.sp
                )

                // With archiveCount 3 this reads "📊 3 діб у базі". With 0 or fewer it falls back
                // to item.timestamp.
                val archiveText = if (item.archiveCount > 0) "📊 ${item.archiveCount} діб у базі" else item.timestamp
                Text(
                    text = archiveText,
                    color = readerColor(0xFFA78BFA),
                    fontSize = 12.sp
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The archive button is shown for every item, whatever the archive count. Its
                // click hands the three archive holders to openArchiveAction.
                OutlinedButton(
                    onClick = openArchiveAction(viewModel, item, activeArchiveRecords, activeArchiveTitle, showArchiveDialog),
                    modifier = Modifier.weight(1.0f).heightIn(min = 48.dp),
                    shape = RoundedCornerShape(6.dp),
                    contentPadding = PaddingValues(4.dp, 0.dp)
                ) {
                    ReaderItemArchiveLabel(item)
                }

                // The log button appears only when rawLog is non-null and contains a
                // non-whitespace character. This is why ReaderItemLogClick can use orEmpty safely
                // without producing a blank dialog.
                if (!item.rawLog.isNullOrBlank()) {
                    // The log click handler is kept across recompositions of the same item
                    val onLogClick = remember(item) {
                        ReaderItemLogClick(item, activeLogTitle, activeLogContent, showDetailLogDialog)
                    }
                    // Row buttons split the width by weight: 1, 0.8, 0.85 and 1.1 for archive,
                    // log, report and sync. With all four present the total is 3.75, so archive
                    // gets about 27% and sync about 29%. A missing button's share is spread over
                    // the rest.
                    OutlinedButton(
                        onClick = onLogClick,
                        modifier = Modifier.weight(0.8f).heightIn(min = 48.dp),
                        shape = RoundedCornerShape(6.dp),
                        contentPadding = PaddingValues(4.dp, 0.dp)
                    ) {
                        ReaderLogButtonLabel()
                    }
                }

                // The report button is always present. A fresh lambda is built on every
                // recomposition because it is not wrapped in remember.
                OutlinedButton(
                    onClick = ReaderItemRereadClick(viewModel, item, context),
                    modifier = Modifier.weight(0.85f).heightIn(min = 48.dp),
                    shape = RoundedCornerShape(6.dp),
                    contentPadding = PaddingValues(4.dp, 0.dp)
                ) {
                    ReaderRereadButtonLabel()
                }

                // This mirrors the badge condition: the sync button exists only for unsynced
                // items, and it is disabled rather than hidden while this item is syncing.
                if (!item.isSynced) {
                    Button(
                        onClick = syncSingleAction(viewModel, item),
                        modifier = Modifier.weight(1.1f).heightIn(min = 48.dp),
                        enabled = !isThisSyncing,
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = readerColor(0xFFDC2626), contentColor = Color.White),
                        contentPadding = PaddingValues(4.dp, 0.dp)
                    ) {
                        ReaderSyncButtonLabel()
                    }
                }
            }
        }
    }
}

/**
 * The three badges share the same padding, size and weight, so switching sync state changes only
 * the text and colours around them.
 */
@Composable
private fun ReaderSyncingBadge() {
    Text("⏳ Скидання...", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ReaderUnsyncedBadge() {
    Text("🔴 Не скинуто", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ReaderSyncedBadge() {
    Text("🟢 Скинуто", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/**
 * The count is shown even when it is zero, for example "📊 Архів (0)".
 */
@Composable
private fun ReaderItemArchiveLabel(item: HistoryItem) {
    Text("📊 Архів (${item.archiveCount})", fontSize = 11.sp)
}

@Composable
private fun ReaderLogButtonLabel() {
    Text("📜 Лог", fontSize = 11.sp)
}

@Composable
private fun ReaderRereadButtonLabel() {
    Text("📤 Звіт", fontSize = 11.sp)
}

/**
 * Only the sync label is bold among the button labels, matching the filled red button it sits in.
 */
@Composable
private fun ReaderSyncButtonLabel() {
    Text("⬆ Скинути", fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/**
 * Opens the readout's raw exchange log in the log dialog.
 */
private fun ReaderItemLogClick(
    item: HistoryItem,
    activeLogTitle: MutableState<String>,
    activeLogContent: MutableState<String>,
    showDetailLogDialog: MutableState<Boolean>
): () -> Unit = {
    activeLogTitle.value = "Протокол: ${item.address} (№ ${item.meterSerial})"
    activeLogContent.value = item.rawLog.orEmpty()
    showDetailLogDialog.value = true
}

/**
 * Shares the saved readout as a text report.
 */
private fun ReaderItemRereadClick(viewModel: ReaderViewModel, item: HistoryItem, context: Context): () -> Unit = {
    shareReport(context, viewModel.generateHistoryShareText(item), "Звіт по лічильнику ${item.meterSerial}")
}
