package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.usb.SerialConfig

class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    internal val syncClient = SyncClient(application)

    internal val _uiState = MutableStateFlow(UiState())

    /**
     * Runs only when auto-sync is enabled; otherwise the reading stays unsynced locally. A
     * non-null readingId sends just that reading, while null sends everything pending.
     */
    private fun triggerAutoSync(meterSerial: String, addr: String, readingId: Long?) {
        if (!syncClient.isAutoSyncEnabled()) return
        
        viewModelScope.launch {
            // Показуємо індикатор синхронізації
            _uiState.value = _uiState.value.copy(
                isSyncing = true,
                syncingReadingId = readingId,
                syncMessage = "📡 Відправка знятих даних на веб-сервер..."
            )
            addLog("📡 Авто-відправка на веб-сервер (${syncClient.serverUrl})...")
            val syncResult = if (readingId != null) syncClient.syncSingle(readingId) else syncClient.syncAll()
            
            // Прибираємо індикатор синхронізації
            _uiState.value = _uiState.value.copy(
                isSyncing = false,
                syncingReadingId = null
            )

            syncResult.onSuccess { response ->
                playSuccessSignal()
                // The unsynced count is re-read after the sync because it changes once the server
                // accepts the data.
                val count = syncClient.getUnsyncedCount()
                // This suffix is built but never shown; the UI message and the log both use
                // response.message unchanged.
                val stikovka = if (response.overlap_days > 0) " (Стиковка: ${response.overlap_days} діб перевірено, +${response.new_days} нових, збагачено ${response.enriched_days})" 
                               else if (response.new_days > 0) " (+${response.new_days} нових діб)" 
                               else ""
                _uiState.value = _uiState.value.copy(
                    lastSyncSuccess = true,
                    unsyncedCount = count,
                    syncMessage = response.message
                )
                addLog(response.message)
                refreshHistory()
                
                // Оновлюємо каталог лічильників після успішної синхронізації
                loadCatalogFromServer()
            }.onFailure { err ->
                val count = syncClient.getUnsyncedCount()
                val msg = "💾 Збережено локально на телефоні ($count невідправлених). Буде передано при появі зв'язку."
                _uiState.value = _uiState.value.copy(
                    lastSyncSuccess = false,
                    unsyncedCount = count,
                    syncMessage = msg
                )
                addLog("ℹ️ Веб-сервер недоступний: дані збережено локально на телефоні (${err.localizedMessage})")
            }
        }
    }

    fun updateSerialConfig(config: SerialConfig) {
        // The old config is captured before saving so the log can show the transition from old to
        // new.
        val oldConfig = _uiState.value.serialConfig
        saveSerialConfig(config)
        _uiState.value = _uiState.value.copy(serialConfig = config)

        val oldLabel = if (oldConfig.useManualConfig) "Ручний (${oldConfig.summary})" else "Автоматичний (AUTO)"
        val newLabel = if (config.useManualConfig) "Ручний (${config.summary})" else "Автоматичний (AUTO)"
        logConfigEvent("ЗМІНА РЕЖИМУ ПОРТУ: $oldLabel → $newLabel")
    }

    fun setArchiveType(type: ArchiveType) {
        val oldType = _uiState.value.archiveType
        // Selecting the same value returns early, so nothing is saved and no config event is
        // logged.
        if (oldType == type) return
        
        saveArchiveType(type)
        _uiState.value = _uiState.value.copy(archiveType = type)
        logConfigEvent("ЗМІНА РЕЖИМУ АРХІВУ: ${oldType.title} → ${type.title}")
    }

    fun setArchiveDays(days: Int) {
        val oldDays = _uiState.value.archiveDays
        if (oldDays == days) return

        saveArchiveDays(days)
        _uiState.value = _uiState.value.copy(archiveDays = days)
        logConfigEvent("ЗМІНА ГЛИБИНИ ДОБОВОГО АРХІВУ: $oldDays діб → $days діб")
    }

    fun setArchiveHours(hours: Int) {
        val oldHours = _uiState.value.archiveHours
        if (oldHours == hours) return

        saveArchiveHours(hours)
        _uiState.value = _uiState.value.copy(archiveHours = hours)
        logConfigEvent("ЗМІНА ГЛИБИНИ ПОГОДИННОГО АРХІВУ: $oldHours год → $hours год")
    }

    fun copyLogsToClipboard() {
        try {
            val ctx = getApplication<Application>()
            val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Logs are reversed before joining, which suggests the list is stored newest first;
            // the copied text then reads oldest first.
            val currentLogs = _uiState.value.logs.reversed().joinToString("\n")
            val clip = ClipData.newPlainText("Журнал діагностики", currentLogs)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(ctx, "📋 Журнал скопійовано в буфер обміну!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            addLog("Помилка копіювання в буфер: ${e.message}")
        }
    }

    fun clearLogs() {
        _uiState.value = _uiState.value.copy(logs = emptyList())
        // The log list is emptied first, so this entry becomes the only line left in the log.
        addLog("Журнал очищено")
    }

    fun selectMeterFamily(family: MeterFamily) {
        val oldFamily = _uiState.value.selectedMeterFamily
        if (oldFamily == family) return
        
        saveMeterFamily(family)
        _uiState.value = _uiState.value.copy(selectedMeterFamily = family)
        logConfigEvent("ЗМІНА СІМЕЙСТВА ЛІЧИЛЬНИКА: ${oldFamily.title} (${oldFamily.badge}) → ${family.title} (${family.badge})")
    }

}
