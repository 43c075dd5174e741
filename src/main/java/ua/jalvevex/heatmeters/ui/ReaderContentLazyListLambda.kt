package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderContentLazyListLambda(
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
     * Builds the reader screen's lazy list. The mode and settings items always come first. The
     * serial-port items follow only in manual mode.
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
                BaudItem(manualBaud = manualBaud)
            }
            lazyColumn.item {
                BitsStopItem(manualBits = manualBits, manualStop = manualStop)
            }
            lazyColumn.item {
                ParityItem(manualParity = manualParity)
            }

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
                    // Selection and label both come from the same DTR read, so the chip's look and
                    // text always match the stored flag.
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
                // The field shows the stored address, and every keystroke is written straight back
                // through writeManualIecAddr. The text is taken as typed, with no check, so an
                // empty address can be stored.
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
