/*
 * Tries a Sempal readout at 9600 and then 19200 baud, both 8N1 with DTR and RTS on. It returns the
 * first success, or a fixed failure.
 */
package ua.jalvevex.heatmeters.usb

import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.LiveStreamItem
import ua.jalvevex.heatmeters.protocol.ReadoutResult

internal suspend fun UsbSerialManager.performSempalReadoutBauds(onLog: (String) -> Unit, meterSerial: String, archiveType: ArchiveType, archiveDepth: Int, onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit): ReadoutResult {
    // Each baud is paired with the label used only in the log line.
    val bauds = listOf(Pair(9600, "9600 8N1"), Pair(19200, "19200 8N1"))
    for ((baud, desc) in bauds) {
        onLog("СВТУ Семпал: Спроба зв'язку $desc (DTR=1, RTS=1)...")
        val res = performSempalReadoutSingle(baud, 8, 1, 0, true, true, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
        // Failed results are dropped, so their error messages aren't returned.
        if (res.success) return res
    }
    return ReadoutResult(false, errorMessage = "Лічильник СВТУ-10/11 (Семпал) не надав звіт по RS-232 (9600/19200 8N1)")
}
