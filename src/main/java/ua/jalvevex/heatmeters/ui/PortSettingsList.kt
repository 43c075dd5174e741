/*
 * Composable that lays out the port settings in a LazyColumn built from PortSettingsListContent.
 * It passes PortSettingsListContent the same nine manual-setting MutableState holders it received,
 * and copies none of them. As a result, the content works on the caller's own state objects.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PortSettingsList(
    private val isManual: MutableState<Boolean>,
    private val manualProtocol: MutableState<String>,
    private val manualBaud: MutableState<Int>,
    private val manualBits: MutableState<Int>,
    private val manualStop: MutableState<Int>,
    private val manualParity: MutableState<Int>,
    private val manualDtr: MutableState<Boolean>,
    private val manualRts: MutableState<Boolean>,
    private val manualIecAddr: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    // remember has no keys, so the content object is built once and keeps the first nine holders.
    // Their values still update, but passing different holders later has no effect. The list fills
    // at most 72% of the available height, with 8dp between items.
    LazyColumn(modifier = Modifier.fillMaxHeight(0.72f), verticalArrangement = Arrangement.spacedBy(8.dp), content = remember { PortSettingsListContent(isManual = isManual, manualProtocol = manualProtocol, manualBaud = manualBaud, manualBits = manualBits, manualStop = manualStop, manualParity = manualParity, manualDtr = manualDtr, manualRts = manualRts, manualIecAddr = manualIecAddr) })
    }
}
