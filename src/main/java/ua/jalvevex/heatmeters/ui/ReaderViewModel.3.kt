package ua.jalvevex.heatmeters.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.sync.SyncClient

/**
 * Requires the Application to be HeatMeterApplication; any other type fails the cast on
 * construction.
 */
class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as HeatMeterApplication
    private val syncClient: SyncClient = app.syncClient

    internal val _uiState = MutableStateFlow(UiState(
        serverUrl = syncClient.getServerUrl()
    ))

    fun refreshServerMeterStatus(meterSerial: String? = null) {
        // With no argument the selected building's serial is used; with neither, nothing is
        // fetched and the checking flag is never set.
        val serial = meterSerial ?: run {
            _uiState.value.selectedBuilding?.serialNumber ?: return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCheckingServerStatus = true)
            val res = syncClient.fetchMeterStatus(serial)
            if (res.isSuccess) {
                val status = res.getOrThrow()
                
                // Умно рассчитываем глубину опроса, если пользователь не менял её вручную
                val prevRec = _uiState.value.recommendedDays
                val currentDays = _uiState.value.archiveDays
                
                // Auto-tracking holds only when a recommendation exists and the current depth
                // still equals it; the first fetch (prevRec null) always keeps the user's
                // archiveDays.
                val shouldAutoTrack = if (prevRec != null && currentDays == prevRec) {
                    true // Пользователь оставил рекомендованное значение
                } else {
                    false // Пользователь вручную выбрал свою глубину (напр. 10 дней) - соблюдаем её!
                }
                
                // Example: previous recommendation 7, archiveDays 7, server now recommends 4, so
                // the depth becomes 4; if archiveDays were 10 it stays 10.
                val activeDepth = if (shouldAutoTrack) status.recommendedDays else currentDays
                
                // recommendedDays is stored even when not applied, so the next refresh compares
                // against the latest recommendation, not the older one.
                _uiState.value = _uiState.value.copy(
                    isCheckingServerStatus = false,
                    lastSyncDate = status.lastDate,
                    recordsCountOnServer = status.recordsCount,
                    daysMissing = status.daysMissing,
                    recommendedDays = status.recommendedDays,
                    archiveDays = activeDepth
                )
                
                if (status.lastDate != null) {
                    // daysMissing may be null while lastDate is present; the log then shows 0.
                    val missing = status.daysMissing ?: 0
                    val rec = status.recommendedDays
                    addLog("🌐 Сервер (203.0.113.10): останній запис від ${status.lastDate} ($missing дн. тому).")
                    if (shouldAutoTrack) {
                        addLog("🎯 Встановлено рекомендовану глибину: $rec діб (пропущено $missing + 1 доба перекриття).")
                    } else {
                        addLog("💡 Сервер рекомендує $rec діб, але збережено ваш вибір: $activeDepth діб (для поглибленої звірки).")
                    }
                } else {
                    addLog("🌐 Сервер: у базі ще немає записів для цього приладу. Рекомендовано 360 діб.")
                }
            } else {
                // A failed fetch only clears the checking flag; previous sync figures stay on
                // screen.
                _uiState.value = _uiState.value.copy(isCheckingServerStatus = false)
            }
        }
    }

    fun setServerUrl(url: String) {
        syncClient.setServerUrl(url)
        // The URL is read back from the client rather than using the argument, so the state shows
        // whatever form setServerUrl stored.
        _uiState.value = _uiState.value.copy(serverUrl = syncClient.getServerUrl())
        addLog("Сервер синхронізації встановлено: ${syncClient.getServerUrl()}")
        // Перезагрузить каталог с нового сервера
        loadCatalogFromServer()
    }

    fun discoverServer(onResult: (String?) -> Unit = {}) {
        viewModelScope.launch {
            addLog("Пошук сервера синхронізації у Wi-Fi мережі...")
            val found = syncClient.autoDiscoverServer()
            if (found != null) {
                // Only the state is updated here; the found address is not passed to setServerUrl.
                _uiState.value = _uiState.value.copy(serverUrl = found)
                addLog("✓ Сервер синхронізації знайдено: $found")
                android.widget.Toast.makeText(getApplication<Application>(), "Знайдено сервер: $found", android.widget.Toast.LENGTH_SHORT).show()
                // The catalog reload runs before onResult, so callers see the result after the
                // reload has been started.
                loadCatalogFromServer()
                onResult(found)
            } else {
                addLog("Сервер не знайдено автоматично. Перевірте IP на ПК.")
                android.widget.Toast.makeText(getApplication<Application>(), "Сервер не знайдено у Wi-Fi.", android.widget.Toast.LENGTH_SHORT).show()
                onResult(null)
            }
        }
    }

    fun isAutoSyncEnabled(): Boolean = syncClient.isAutoSyncEnabled()

    fun setAutoSyncEnabled(enabled: Boolean) {
        syncClient.setAutoSyncEnabled(enabled)
        addLog("Авто-відправка на веб-сервер: ${if (enabled) "УВІМКНЕНО" else "ВИМКНЕНО"}")
    }

    fun getOperatorName(): String = syncClient.getOperatorName()

    fun setOperatorName(name: String) {
        syncClient.setOperatorName(name)
    }


}
