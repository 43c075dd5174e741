/*
 * Tries a Fort04 readout at 9600 8N1 with two DTR/RTS combinations in turn. It returns the first
 * successful result, or a fixed failure if neither succeeds.
 */
package ua.jalvevex.heatmeters.usb

import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.LiveStreamItem
import ua.jalvevex.heatmeters.protocol.ReadoutResult

internal suspend fun UsbSerialManager.performFort04ReadoutConfigs(onLog: (String) -> Unit, meterSerial: String, archiveType: ArchiveType, archiveDepth: Int, onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit): ReadoutResult {
    // DTR and RTS both on come first; the second pair turns DTR off only.
    val configs = listOf(Pair(true, true), Pair(false, true))
    for ((dtr, rts) in configs) {
        onLog("ФОРТ: Спроба зв'язку 9600 8N1 (DTR=$dtr, RTS=$rts)...")
        val res = performFort04ReadoutSingle(9600, 8, 1, 0, dtr, rts, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
        // Failed results are dropped, so their error messages aren't returned.
        if (res.success) return res
    }
    return ReadoutResult(false, errorMessage = "Лічильник ФОРТ-04 / ТЭРМ-02 не відповів на запити по RS-232 (9600 8N1)")
}
