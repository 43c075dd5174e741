/*
 * Tries three serial settings in a fixed order: 9600 8N2, 9600 8N1, then 2400 8N2. Each uses 8
 * data bits, parity code 0, and DTR and RTS raised. Each attempt goes to
 * UsbSerialManager.performX12ReadoutSingle. The first result with success set is returned, and if
 * all three fail, a failure result with a summary message is returned.
 */
package ua.jalvevex.heatmeters.usb

import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.LiveStreamItem
import ua.jalvevex.heatmeters.protocol.ReadoutResult

/**
 * Перебирає режими зв'язку лічильника Х-12 по черзі й повертає перший успішний результат.
 */
internal class X12ReadoutSearch(
    private val onLog: (String) -> Unit,
    private val manager: UsbSerialManager,
    private val meterSerial: String?,
    private val archiveType: ArchiveType?,
    private val archiveDepth: Int,
    private val onStreamItem: ((LiveStreamItem) -> Unit)?,
    private val onPhaseChange: ((String) -> Unit)?,
) {
    suspend fun read(): ReadoutResult {
        val modes = listOf(
            Triple(9600, 2, "9600 8N2 (2 стоп-біти)"),
            Triple(9600, 1, "9600 8N1"),
            Triple(2400, 2, "2400 8N2"),
        )
        for ((baud, stop, modeLabel) in modes) {
            onLog("Х-12: Спроба зв'язку $modeLabel (DTR=1, RTS=1)...")
            val res = manager.performX12ReadoutSingle(baud, 8, stop, 0, dtr = true, rts = true, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
            // Returns at the first success, so the later modes are never tried.
            if (res.success) return res
        }
        return ReadoutResult(false, errorMessage = "Лічильник Х-12 не відповів на Modbus RTU запити (перевірено 9600 8N2, 9600 8N1, 2400 8N2)")
    }
}
