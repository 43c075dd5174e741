/*
 * Builds the same config as the connect-and-show-logs action but skips the port probe and the logs
 * dialog. It either copies the manual holders or picks SerialConfig.AUTO, gives the result to
 * ReaderViewModel and hides the settings dialog.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.usb.SerialConfig

/**
 * Збереження налаштувань порту: ручний → обрані параметри
 * (включно з DTR/RTS і адресою IEC), авто → [SerialConfig.AUTO].
 * Потім закриття діалогу налаштувань.
 */
internal class SaveSerialConfigAction(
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
) : () -> Unit {
    override fun invoke() {
        // The values are read at the moment of saving, so edits made while the dialog was open are
        // included. In auto mode every manual field is left out.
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
        // The dialog closes only after the config has been handed on. Nothing here checks that the
        // port works.
        writeShowPortSettingsDialog(showPortSettingsDialog, false)
    }
}
