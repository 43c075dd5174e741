/*
 * Lays out the port settings dialog's buttons: a full-width test button on top, then a row with
 * save on the left and cancel on the right. Every setting arrives as a caller-owned MutableState
 * holder, and the buttons hand those same holders to their action objects, so each click sees the
 * fields' current values. The test action also gets the logs-dialog flag, while the save action
 * gets the same settings without it.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PortSettingsButtons(
	viewModel: ReaderViewModel,
	isManual: MutableState<Boolean>,
	manualProtocol: MutableState<String>,
	manualBaud: MutableState<Int>,
	manualBits: MutableState<Int>,
	manualStop: MutableState<Int>,
	manualParity: MutableState<Int>,
	manualDtr: MutableState<Boolean>,
	manualRts: MutableState<Boolean>,
	manualIecAddr: MutableState<String>,
	showPortSettingsDialog: MutableState<Boolean>,
	showLogsDialog: MutableState<Boolean>
) {
	Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
		val btnStartColors = ButtonDefaults.buttonColors(containerColor = readerColor(0xFF0284C7), contentColor = Color.White)
		// The action object is built anew on every recomposition, taking all nine settings holders
		// plus both dialog flags.
		Button(onClick = ConnectAndShowLogsAction(viewModel, isManual, manualProtocol, manualBaud, manualBits, manualStop, manualParity, manualDtr, manualRts, manualIecAddr, showPortSettingsDialog, showLogsDialog), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), colors = btnStartColors) { Text("Тест") }
		
		// SpaceBetween pushes save and cancel to opposite edges of the row.
		Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
			Button(onClick = SaveSerialConfigAction(viewModel, isManual, manualProtocol, manualBaud, manualBits, manualStop, manualParity, manualDtr, manualRts, manualIecAddr, showPortSettingsDialog)) { Text("Зберегти") }
			// remember keeps one dismiss action across recompositions; it captures only the
			// dialog-visibility holder.
			TextButton(onClick = remember { DismissPortSettingsAction(showPortSettingsDialog) }) { Text("Скасувати") }
		}
	}
}
