package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.data.db.HistoryItem
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.sync.SyncClient

class ReaderViewModel(
    application: Application,
    private val dbHelper: MeterDbHelper,
    internal val syncClient: SyncClient
) : AndroidViewModel(application) {

    internal val _uiState = MutableStateFlow(UiState())

    /**
     * Logging is best effort: any failure (no external storage, mkdirs or write error) is
     * swallowed so a readout never fails because its log could not be saved.
     */
    private fun saveSessionLogToFile(serial: String?, success: Boolean, logContent: String) {
        try {
            val app = getApplication<Application>()
            val logDir = File(app.getExternalFilesDir(null), "meter_readout_logs")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            // A second-resolution timestamp means two sessions for the same serial and status
            // within one second write to the same name, and the later write replaces the earlier
            // file.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val status = if (success) "SUCCESS" else "FAILED"
            // Blank or null serials become UNKNOWN, and every character outside letters, digits,
            // underscore and hyphen is stripped, so the serial cannot add path separators to the
            // file name.
            val safeSerial = serial?.takeIf { it.isNotBlank() }?.replace(Regex("[^a-zA-Z0-9_-]"), "") ?: "UNKNOWN"
            val fileName = "${timestamp}_${safeSerial}_${status}.log"
            val file = File(logDir, fileName)
            file.writeText(logContent)
        } catch (e: Exception) {
            // Ignore file write failure
        }
    }

    fun syncNow() {
        // Guards against overlapping syncs; the flag is checked here but set only inside the
        // launched coroutine, so two calls in the same frame can both pass.
        if (_uiState.value.isSyncing) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncing = true, syncMessage = "Синхронізація з базою...")
            addLog("Синхронізація з сервером ${syncClient.serverUrl}...")
            
            val syncResult = syncClient.syncAll()
            
            // isSyncing is cleared before the result is examined, so the button is re-enabled on
            // both success and failure.
            _uiState.value = _uiState.value.copy(isSyncing = false)
            
            if (syncResult.isSuccess) {
                val response = syncResult.getOrThrow()
                playSuccessSignal()
                _uiState.value = _uiState.value.copy(
                    lastReadingIsSynced = true,
                    unsyncedCount = syncClient.unsyncedCount,
                    syncMessage = response.message
                )
                addLog(response.message)
                refreshHistory()
            }
            // Runs independently of the success branch; for a Result exactly one of the two
            // branches fires.
            syncResult.exceptionOrNull()?.let { ex ->
                playErrorSignal()
                val errText = "Помилка синхронізації: ${ex.localizedMessage}"
                _uiState.value = _uiState.value.copy(syncMessage = errText)
                addLog("❌ $errText")
            }
        }
    }

    fun refreshHistory() {
        val items = dbHelper.getHistory()
        // When a reading was just taken, its own row decides the synced badge; if that row is no
        // longer in history, the previous flag is kept. Otherwise the newest history row is used,
        // and empty history means not synced.
        val isSynced = if (_uiState.value.lastReadingId != null) {
            items.find { it.id == _uiState.value.lastReadingId }?.isSynced ?: _uiState.value.lastReadingIsSynced
        } else {
            items.firstOrNull()?.isSynced ?: false
        }
        _uiState.value = _uiState.value.copy(
            history = items,
            lastReadingIsSynced = isSynced,
            unsyncedCount = syncClient.unsyncedCount
        )
    }

    private fun playSuccessSignal() {
        try {
            // A new generator is created per signal and never released; failures such as the audio
            // stream being unavailable are ignored so feedback never breaks the caller.
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            toneGen.startTone(28, 350)
        } catch (e: Exception) {}
        // Waveform starts immediately: 150 ms on, 100 ms off, 250 ms on.
        vibrate(longArrayOf(0, 150, 100, 250))
    }

    private fun playErrorSignal() {
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            toneGen.startTone(94, 400)
        } catch (e: Exception) {}
        // A single 500 ms pulse sets the error signal apart from the double pulse for success.
        vibrate(longArrayOf(0, 500))
    }

    private fun vibrate(pattern: LongArray) {
        try {
            val context = getApplication<Application>()
            // API 31+ obtains the vibrator via VibratorManager; older releases use the deprecated
            // VIBRATOR_SERVICE. A repeat index of -1 plays the pattern once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(pattern, -1)
            }
        } catch (e: Exception) {}
    }

    fun generateShareText(result: ReadoutResult?, customAddress: String? = null): String {
        if (result == null) return ""
        val r = result.readings
        // An explicit address wins over the selected building, which wins over the address
        // reported in the readout.
        val displayAddress = customAddress ?: _uiState.value.selectedBuilding?.address ?: result.address
        val sb = StringBuilder()
        sb.append("🔥 ЗВІТ ЗЧИТУВАННЯ ТЕПЛОЛІЧИЛЬНИКА\n")
        sb.append("🏢 Адреса: $displayAddress\n")
        sb.append("🔢 Лічильник: ${result.model} (№ ${result.serialNumber})\n")
        sb.append("📅 Дата зняття: ${r.timestamp}\n\n")
        sb.append("📊 ПОТОЧНІ ПОКАЗНИКИ:\n")
        sb.append("• Теплова енергія: ${r.energyTotal} ${r.energyUnit}\n")
        sb.append("• Маса M1 (подача): ${r.m1Total} т\n")
        sb.append("• Маса M2 (зворотка): ${r.m2Total} т\n")
        sb.append("• Різниця мас ΔM: ${r.dm} т\n")
        sb.append("• Температура T1: ${r.t1} °C\n")
        sb.append("• Температура T2: ${r.t2} °C (ΔT: ${r.dt} °C)\n")
        // Zero or negative flow, power and hours are treated as absent and omitted from the
        // report.
        if (r.flowRate > 0) sb.append("• Миттєва витрата: ${r.flowRate} м³/год\n")
        if (r.power > 0) sb.append("• Теплова потужність: ${r.power} кВт\n")
        if (r.hoursWork > 0) sb.append("• Час роботи: ${r.hoursWork.toInt()} год\n")
        if (result.archiveRecords.isNotEmpty()) {
            val archiveTitle = if (result.archiveType == ArchiveType.HOURLY) "Погодинний архів" else "Добовий архів"
            val unitWord = if (result.archiveType == ArchiveType.HOURLY) "годин" else "діб"
            sb.append("• $archiveTitle: ${result.archiveRecords.size} $unitWord збережено в базу\n")
        }
        sb.append("\n${syncClient.operatorName} • Енергосервіс")
        return sb.toString()
    }

    fun generateHistoryShareText(item: HistoryItem): String {
        val sb = StringBuilder()
        sb.append("🔥 ЗВІТ ЗЧИТУВАННЯ ТЕПЛОЛІЧИЛЬНИКА\n")
        sb.append("🏢 Адреса: ${item.address}\n")
        sb.append("🔢 Лічильник: ${item.meterModel} (№ ${item.meterSerial})\n")
        sb.append("📅 Дата зняття: ${item.timestamp}\n\n")
        sb.append("📊 ПОКАЗНИКИ:\n")
        sb.append("• Теплова енергія: ${item.energyTotal} ${item.energyUnit}\n")
        // The temperature line is shown when either temperature is positive; mass is shown only
        // when M1 is positive.
        if (item.t1 > 0.0 || item.t2 > 0.0) {
            sb.append("• Температури: T1=${item.t1}°C, T2=${item.t2}°C (ΔT=${item.dt}°C)\n")
        }
        if (item.m1Total > 0.0) {
            sb.append("• Маса M1: ${item.m1Total} т\n")
        }
        // History reports always label the archive as daily, unlike live readouts, which
        // distinguish hourly archives.
        if (item.archiveCount > 0) {
            sb.append("• Добовий архів: ${item.archiveCount} діб у базі\n")
        }
        sb.append("• Статус на сервері: ${if (item.isSynced) "🟢 Синхронізовано з сервером ✓" else "🔴 Не скинуто (очікує передачі)"}\n")
        sb.append("\n${syncClient.operatorName} • Енергосервіс")
        return sb.toString()
    }

    fun getArchiveForReading(readingId: Long): List<DailyArchiveRecord> = dbHelper.getArchiveForReading(readingId)
    fun getLatestArchive(): List<DailyArchiveRecord> = dbHelper.getLatestArchive()
}
