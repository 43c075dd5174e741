/*
 * Builds the serial-port settings section of a lazy list from a set of shared MutableState
 * holders. PortSettingsListContent is called with a LazyListScope and adds a mode switch, a
 * summary line and, in manual mode only, items for protocol, baud, data and stop bits, parity,
 * DTR/RTS and a request address. Every item reads and writes the same state objects given to the
 * constructor, so a change in one control recomposes the summary line and any other control that
 * reads that value. The manual items are added only when ReaderContentState.readIsManual returns
 * true, so flipping the switch changes how many items the list gets on the next pass.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own and only passes the constructor's MutableState references to the
 * items, so the caller owns the values and keeps them after this list is rebuilt.
 */
internal class PortSettingsListContent(
    private val isManual: MutableState<Boolean>,
    private val manualProtocol: MutableState<String>,
    private val manualBaud: MutableState<Int>,
    private val manualBits: MutableState<Int>,
    private val manualStop: MutableState<Int>,
    private val manualParity: MutableState<Int>,
    private val manualDtr: MutableState<Boolean>,
    private val manualRts: MutableState<Boolean>,
    private val manualIecAddr: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    /**
     * The switch and the summary are added before the manual items, so they stay at the top
     * whether or not the manual items are present.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            ReaderModeItem(isManual = isManual)
        }

        lazyColumn.item {
            ReaderSettingsItem(
                isManual = isManual,
                manualProtocol = manualProtocol,
                manualBaud = manualBaud,
                manualBits = manualBits,
                manualStop = manualStop,
                manualParity = manualParity,
                manualDtr = manualDtr,
                manualRts = manualRts,
                manualIecAddr = manualIecAddr
            )
        }

        // Serial-port parameter items are shown only in manual mode
        if (ReaderContentState.readIsManual(isManual = isManual)) {
            lazyColumn.item {
                ProtocolItem(manualProtocol = manualProtocol)
            }
            lazyColumn.item {
                ManualBaudItem(manualBaud = manualBaud)
            }
            lazyColumn.item {
                FilterChipsItem(manualBits = manualBits, manualStop = manualStop)
            }
            lazyColumn.item {
                ParityItem(manualParity = manualParity)
            }

            // The label and the selected flag of each chip both come from the same read of the
            // flag, so the chip text and the highlight always agree.
            lazyColumn.item {
                Text(
                    "Керування живленням (DTR / RTS):",
                    color = readerColor(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FilterChip(
                        selected = ReaderContentState.readManualDtr(manualDtr = manualDtr),
                        onClick = remember { dtrToggle(manualDtr = manualDtr) },
                        label = ReaderContentState.dtrChipLabel(
                            gate = ReaderContentState.readManualDtr(manualDtr = manualDtr)
                        )
                    )
                    FilterChip(
                        selected = ReaderContentState.readManualRts(manualRts = manualRts),
                        onClick = remember { rtsToggle(manualRts = manualRts) },
                        label = ReaderContentState.rtsChipLabel(
                            gate = ReaderContentState.readManualRts(manualRts = manualRts)
                        )
                    )
                }
            }

            lazyColumn.item {
                Text(
                    "Адреса запиту (для IEC або M-Bus):",
                    color = readerColor(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Each keystroke goes through ReaderContentState.writeManualIecAddr, and the field
                // shows whatever readManualIecAddr returns. The placeholder appears only while
                // that value is empty.
                OutlinedTextField(
                    value = ReaderContentState.readManualIecAddr(manualIecAddr = manualIecAddr),
                    onValueChange = { it ->
                        ReaderContentState.writeManualIecAddr(
                            manualIecAddr = manualIecAddr,
                            value = it
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { IecAddrPlaceholder() },
                    singleLine = true
                )
            }
        }
    }
}

/**
 * Switch between automatic detection and the manual line settings below it.
 */
@Composable
private fun ReaderModeItem(isManual: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Ручні налаштування порту", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The switch writes the new value straight into isManual with no checks, and invoke reads
        // that same state to decide whether to add the manual items.
        Switch(checked = isManual.value, onCheckedChange = { isManual.value = it })
    }
}

/**
 * One line with what saving would store: the manual line settings, or auto mode.
 */
@Composable
private fun ReaderSettingsItem(
    isManual: MutableState<Boolean>,
    manualProtocol: MutableState<String>,
    manualBaud: MutableState<Int>,
    manualBits: MutableState<Int>,
    manualStop: MutableState<Int>,
    manualParity: MutableState<Int>,
    manualDtr: MutableState<Boolean>,
    manualRts: MutableState<Boolean>,
    manualIecAddr: MutableState<String>
) {
    // Maps the parity index to the letter used in the usual line notation. 0, 1 and 2 match the
    // three chips in ParityItem, and any other number shows "?".
    val parity = when (manualParity.value) {
        0 -> "N"
        1 -> "O"
        2 -> "E"
        else -> "?"
    }
    // An empty address adds nothing to the line, so no dangling ", адреса" appears.
    val addr = if (manualIecAddr.value.isNotEmpty()) ", адреса ${manualIecAddr.value}" else ""
    // For example, with protocol KMP, baud 2400, 8 bits, parity 0, stop 1, DTR on, RTS off and an
    // empty address, the line reads "KMP: 2400 8N1, DTR=1, RTS=0".
    Text(
        if (isManual.value) {
            "${manualProtocol.value}: ${manualBaud.value} ${manualBits.value}$parity${manualStop.value}, " +
                "DTR=${if (manualDtr.value) 1 else 0}, RTS=${if (manualRts.value) 1 else 0}$addr"
        } else "🤖 АВТО-РЕЖИМ (Автовизначення)",
        color = readerColor(0xFF94A3B8),
        fontSize = 12.sp
    )
}

/**
 * Picking a chip stores its code string. A chip counts as selected only by exact string match, so
 * a stored protocol that is not in this list leaves every chip unselected.
 */
@Composable
private fun ProtocolItem(manualProtocol: MutableState<String>) {
    Text("Протокол:", color = readerColor(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf("KMP", "MBUS", "IEC", "MC66", "ERG", "FORT", "X12", "SEMPAL").forEach { p ->
            FilterChip(
                selected = manualProtocol.value == p,
                onClick = { manualProtocol.value = p },
                label = { Text(p) }
            )
        }
    }
}

/**
 * Writes parity as the index 0, 1 or 2, the same values the summary line maps to N, O and E.
 */
@Composable
private fun ParityItem(manualParity: MutableState<Int>) {
    Text("Парність:", color = readerColor(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The click handlers are remembered across recompositions and are built from the same
        // manualParity state that the selected checks read.
        FilterChip(selected = manualParity.value == 0, onClick = remember { ManualParityZero(manualParity) }, label = { Text("Немає (N)") })
        FilterChip(selected = manualParity.value == 1, onClick = remember { ManualParityOne(manualParity) }, label = { Text("Непарна (O)") })
        FilterChip(selected = manualParity.value == 2, onClick = remember { ManualParityTwo(manualParity) }, label = { Text("Парна (E)") })
    }
}

/**
 * The handler negates whatever value the state holds when it is clicked, so repeated clicks switch
 * DTR on and off in turn.
 */
private fun dtrToggle(manualDtr: MutableState<Boolean>): () -> Unit = { manualDtr.value = !manualDtr.value }

/**
 * Works the same way as dtrToggle but for the RTS line state.
 */
private fun rtsToggle(manualRts: MutableState<Boolean>): () -> Unit = { manualRts.value = !manualRts.value }

/**
 * Shown only as a hint in the empty address field. It does not fill in a value, so an empty
 * address still stays empty.
 */
@Composable
private fun IecAddrPlaceholder() {
    Text("254 (Broadcast)")
}
