/*
 * When invoked as a plain callback, builds a serial configuration from the dialog's shared state
 * holders and hands it to ReaderViewModel. It then asks the view model to probe the port and swaps
 * the port settings dialog for the logs dialog. The class keeps no state of its own.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.usb.SerialConfig

/**
 * Ручний → зберігає обране (включно з DTR/RTS),
 * авто → [SerialConfig.AUTO]. Потім перевірка порту, закриття діалогу
 * налаштувань і відкриття логів.
 */
internal class ConnectAndShowLogsAction(
    private val viewModel: ReaderViewModel,
    private val isManual: MutableState<Boolean>,
    private val manualProtocol: MutableState<String>,
    private val manualBaud: MutableState<Int>,
    private val manualBits: MutableState<Int>,
    private val manualStop: MutableState<Int>,
    private val manualParity: MutableState<Int>,
    private val manualDtr: MutableState<Boolean>,
    private val manualRts: MutableState<Boolean>,
    private val manualIecAddr: MutableState<String>,
    private val showPortSettingsDialog: MutableState<Boolean>,
    private val showLogsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each holder is read only when the action runs, so edits made before the click are
        // included. In auto mode the manual holders are ignored.
        val newCfg = if (isManual(isManual)) {
            SerialConfig(
                useManualConfig = true,
                protocol = manualProtocol(manualProtocol),
                baudRate = manualBaud(manualBaud),
                dataBits = manualBits(manualBits),
                stopBits = manualStop(manualStop),
                parity = manualParity(manualParity),
                dtr = manualDtr(manualDtr),
                rts = manualRts(manualRts),
                iecAddress = manualIecAddr(manualIecAddr),
            )
        } else SerialConfig.AUTO
        viewModel.updateSerialConfig(newCfg)
        // The probe is requested only after the new config has been passed to the view model.
        viewModel.probeSerialPort()
        writeShowPortSettingsDialog(showPortSettingsDialog, false)
        writeShowLogsDialog(showLogsDialog, true)
    }
}
