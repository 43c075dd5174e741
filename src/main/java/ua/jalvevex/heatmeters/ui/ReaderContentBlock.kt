/*
 * Renders the meter readout card as a callable object: the caller builds it with one
 * MeterReadings, the screen's UiState and several MutableState holders it owns, then calls the
 * instance inside composition. The header toggle writes resultViewModeDetailed, and that flag
 * decides whether the extra detail rows below are composed. The archive, sync and share controls
 * read uiState while composing to pick their labels, colors and enabled state. On click they build
 * ArchiveClick, SyncClick or ShareClick from the view model, context and state and invoke the
 * result at once. The archive handler is also given the caller's archive records, title and dialog
 * flag states.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterReadings

/** Readout result card: readings, archive button, sync status and the bottom action button. */
internal class ReaderContentBlock(
    private val resultViewModeDetailed: MutableState<Boolean>,
    private val readings: MeterReadings,
    private val uiState: State<UiState>,
    private val viewModel: ReaderViewModel,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val activeArchiveTitle: MutableState<String>,
    private val showArchiveDialog: MutableState<Boolean>,
    private val context: Context
) {
    /**
     * Composes the whole card. It recomposes when resultViewModeDetailed or uiState changes, but
     * readings is a constructor val. New readings therefore need a new ReaderContentBlock
     * instance; the current one never picks them up.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header row with the title on the left and the short/detailed toggle pinned to the
            // right by SpaceBetween.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "РЕЗУЛЬТАТ ЗЧИТУВАННЯ:",
                    color = readerColor(4281908728L),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Short-view toggle. A click only sets the flag to false. The highlight color
                    // goes to whichever option matches the flag, and the other option takes the
                    // same color the dividers use.
                    Surface(
                        modifier = Modifier.clickable(onClick = {
                            resultViewModeDetailed.value = false
                        }),
                        shape = RoundedCornerShape(6.dp),
                        color = if (!resultViewModeDetailed.value) readerColor(4278355143L) else readerColor(4281549141L),
                        content = ComposableSingletonsReaderScreenKt.shortViewButtonContent
                    )
                    // Detailed-view toggle, the mirror of the one above. Setting the flag to true
                    // makes the detail block further down appear on the next recomposition.
                    Surface(
                        modifier = Modifier.clickable(onClick = {
                            resultViewModeDetailed.value = true
                        }),
                        shape = RoundedCornerShape(6.dp),
                        color = if (
                            resultViewModeDetailed.value
                        ) readerColor(4278483031L) else readerColor(4281549141L),
                        content = ComposableSingletonsReaderScreenKt.detailedViewButtonContent
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "🔥 Теплова енергія:",
                    color = readerColor(4291548641L),
                    fontSize = 15.sp
                )
                // Value and unit are joined with one space exactly as MeterReadings formats them;
                // no rounding or unit conversion happens here.
                Text(
                    "${readings.energyTotal} ${readings.energyUnit}",
                    color = readerColor(4294688548L),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            HorizontalDivider(
                thickness = 0.5.dp,
                color = readerColor(4281549141L)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "💧 Маса M1 / M2:",
                    color = readerColor(4291548641L),
                    fontSize = 14.sp
                )
                // Takes LocalContentColor from the surrounding content instead of a fixed color,
                // so this value follows whatever color the enclosing container provides.
                Text(
                    text = "${readings.m1Total} т / ${readings.m2Total} т (ΔM: ${readings.dm} т)",
                    color = LocalContentColor.current,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "🌡️ Температури T1 / T2:",
                    color = readerColor(4291548641L),
                    fontSize = 14.sp
                )
                // ΔT is shown from readings.dt as given, not computed here from t1 and t2. ΔM
                // above works the same way with readings.dm.
                Text(
                    text = "${readings.t1} °C / ${readings.t2} °C (ΔT: ${readings.dt} °C)",
                    color = readerColor(4284524026L),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Flow, power, operating hours and info code are composed only in detailed mode. In
            // short mode they are left out of the tree entirely, not merely hidden.
            if (resultViewModeDetailed.value) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = readerColor(4281549141L)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "🌊 Миттєва витрата Q:",
                        color = readerColor(4291548641L),
                        fontSize = 13.sp
                    )
                    Text(
                        text = "${readings.flowRate} м³/год",
                        color = readerColor(4281908728L),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "⚡ Теплова потужність P:",
                        color = readerColor(4291548641L),
                        fontSize = 13.sp
                    )
                    Text(
                        text = "${readings.power} кВт",
                        color = readerColor(4294688548L),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "⏱️ Робочий час (напрацювання):",
                        color = readerColor(4291548641L),
                        fontSize = 13.sp
                    )
                    // A fractional hour count loses its fraction through toInt. For example,
                    // 1234.9 is shown as 1234 год.
                    Text(
                        text = "${readings.hoursWork.toInt()} год",
                        color = readerColor(4289170426L),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "🛡️ Стан / Info-код:",
                        color = readerColor(4291548641L),
                        fontSize = 13.sp
                    )
                    // Only an info code of exactly 0 counts as normal. Any other value, negative
                    // ones included, is shown with its number, e.g. 4 gives "🔴 Info = 4 (Аварія)".
                    val infoText =
                        if (readings.infoCode == 0) "🟢 0 (Норма, справний)" else "🔴 Info = ${readings.infoCode} (Аварія)"
                    val infoColor =
                        if (readings.infoCode == 0) readerColor(4281652121L) else readerColor(4293870660L)
                    Text(
                        text = infoText,
                        color = infoColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The archive button depends on lastResult, which can be null before any readout. In
            // that case archCount falls back to 0 and isHourly is false, so the daily label and
            // color are used.
            val result = uiState.value.lastResult
            // A missing archiveRecords list also counts as 0, the same as an empty list.
            val archCount = result?.archiveRecords?.size ?: 0
            val isHourly = result?.archiveType == ArchiveType.HOURLY
            val archiveBtnText =
                if (isHourly) "\u23f1\ufe0f \u041f\u041e\u0413\u041e\u0414\u0418\u041d\u041d\u0418\u0419 \u0410\u0420\u0425\u0406\u0412 (${archCount} \u0413\u041e\u0414\u0418\u041d \u0412 \u0422\u0410\u0411\u041b\u0418\u0426\u0406)" else "\ud83d\udcca \u0414\u041e\u0411\u041e\u0412\u0418\u0419 \u0410\u0420\u0425\u0406\u0412 (${archCount} \u0414\u041d\u0406\u0412 \u0412 \u0422\u0410\u0411\u041b\u0418\u0426\u0406)"
            // The same color feeds both the border and the button content, so the hourly and daily
            // variants differ consistently.
            val archiveBtnColor = if (isHourly) readerColor(4289170426L) else readerColor(4281652121L)
            // The handler is built inside onClick and invoked immediately. It reads uiState when
            // the click happens, but isHourly is the value captured at the last composition.
            OutlinedButton(
                onClick = {
                    ArchiveClick(
                        viewModel = viewModel,
                        arcIsHourly = isHourly,
                        state = uiState,
                        activeArchiveRecords = activeArchiveRecords,
                        activeArchiveTitle = activeArchiveTitle,
                        showArchiveDialog = showArchiveDialog
                    )()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, archiveBtnColor),
                content = {
                    OutlinedButtonContent(
                        isHourly,
                        archiveBtnColor,
                        archiveBtnText
                    )
                }
            )
            // Small extra gap on top of the column's 8 dp spacing, separating the sync control
            // from the archive button.
            Spacer(modifier = Modifier.height(4.dp))
            // Synced if the state says so, or the newest history entry is already synced
            val isThisReadingSynced = if (uiState.value.lastReadingIsSynced) {
                true
            } else {
                // Without a lastResult there is no current reading to match, so the history
                // fallback is skipped and the reading counts as unsynced.
                val lastRes = uiState.value.lastResult
                if (lastRes != null) {
                    // Only the first history entry is checked, on the assumption that it matches
                    // the current reading. An empty history or a null isSynced yields false.
                    uiState.value.history.firstOrNull()?.isSynced == true
                } else {
                    false
                }
            }
            // Any sync in progress blocks this control, whether it is a global isSyncing or an
            // item sync aimed at lastReadingId. The null check stops a null syncingItemId from
            // matching a null lastReadingId.
            val isSyncingThis =
                uiState.value.isSyncing || (uiState.value.syncingItemId != null &&
                        uiState.value.syncingItemId == uiState.value.lastReadingId)
            // Background and border colors switch together on the synced flag, so the two states
            // stay visually distinct.
            val syncBtnBgColor =
                if (isThisReadingSynced) readerColor(4278603323L) else readerColor(4286520605L)
            val syncBtnBorderColor =
                if (isThisReadingSynced) readerColor(4279286145L) else readerColor(4293870660L)
            // While a sync is running, clickable is disabled, so repeated taps cannot start
            // overlapping syncs. SyncClick receives the synced flag computed during this
            // composition.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isSyncingThis, onClick = {
                        SyncClick(
                            isLastSynced = isThisReadingSynced,
                            viewModel = viewModel,
                            context = context,
                            state = uiState
                        )()
                    }),
                shape = RoundedCornerShape(10.dp),
                color = syncBtnBgColor,
                border = BorderStroke(1.5.dp, syncBtnBorderColor),
                content = {
                    SyncStatus(isThisReadingSynced, isSyncingThis)
                }
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The share button uses fixed colors and shared static content. Like the other
            // actions, ShareClick is constructed and invoked on each click, using the current
            // uiState.
            Button(
                onClick = {
                    ShareClick(
                        viewModel = viewModel,
                        context = context,
                        state = uiState
                    )()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = readerColor(4278355143L),
                    contentColor = Color.White
                ),
                content = ComposableSingletonsReaderScreenKt.shareReportButtonContent
            )
        }
    }

}
