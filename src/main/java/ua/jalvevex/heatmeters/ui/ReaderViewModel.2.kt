package ua.jalvevex.heatmeters.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.data.BuildingCatalog
import ua.jalvevex.heatmeters.data.BuildingInfo
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.usb.SerialConfig
import ua.jalvevex.heatmeters.usb.UsbSerialManager

class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    private val usbManager = UsbSerialManager(application)
    private val dbHelper = MeterDbHelper(application)
    private val syncClient = SyncClient(application)

    private val _uiState = MutableStateFlow(UiState())

    fun refreshUsbStatus() {
        val connected = usbManager.isDeviceConnected
        val name = if (connected) usbManager.getConnectedDeviceName() else null
        val hasPerm = if (connected) usbManager.hasUsbPermission() else false
        val hw = if (connected) usbManager.getHardwareType() else null

        // Якщо підключено пристрій, а ми в режимі Авто — міняємо протокол під тип обладнання
        var currentCfg = _uiState.value.serialConfig
        // Manual presets are never overwritten; only an automatic config follows the detected
        // cable or optical head.
        if (connected && hw != null && currentCfg.isAuto) {
            val targetAutoCfg = if (hw.isCable) SerialConfig.AUTO_CABLE else SerialConfig.AUTO_OPTICAL

            // The switch and its log happen only when the protocol differs, so repeated status
            // refreshes with the same hardware do not save or log again.
            if (currentCfg.protocol != targetAutoCfg.protocol) {
                currentCfg = targetAutoCfg
                saveSerialConfig(currentCfg)
                logConfigEvent("⚡ АВТОВИЗНАЧЕННЯ ОБЛАДНАННЯ: виявлено ${hw.label} → встановлено ${currentCfg.presetName}")
            }
        }

        val modeLabel = when {
            currentCfg.isCableAuto -> "АВТО-ШНУР"
            currentCfg.isOpticalAuto -> "АВТО-ОПТИКА"
            currentCfg.presetName.isNotEmpty() -> currentCfg.presetName
            else -> "РУЧНИЙ"
        }

        val status = when {
            !connected -> "Підключіть USB-оптоголовку або кабель у гніздо телефону"
            !hasPerm -> "⚠️ Потрібен дозвіл на USB! Натисніть «ЗЧИТАТИ» або надайте дозвіл."
            hw?.isCable == true -> "🟢 ${hw.icon} ШНУР (${hw.label}) готовий. Режим: $modeLabel. Тисніть ЗЧИТАТИ."
            hw != null -> "🟢 ${hw.icon} ОПТОГОЛОВКА (${hw.label}) готова. Режим: $modeLabel. Тисніть ЗЧИТАТИ."
            else -> "🟢 Пристрій готовий. Режим: $modeLabel. Тисніть ЗЧИТАТИ."
        }

        _uiState.value = _uiState.value.copy(
            isUsbConnected = connected,
            usbDeviceName = name,
            serialConfig = currentCfg,
            statusMessage = status
        )

        if (connected) {
            addLog("USB: Виявлено $name (режим: $modeLabel, дозвіл: ${if (hasPerm) "є" else "потрібен"})")
        }
    }

    private fun calculateDaysSince(dateStr: String): Int {
        return try {
            // Only the part before the first space is parsed, so a trailing time like "2024-01-05
            // 10:00" is ignored.
            val clean = dateStr.trim().split(" ")[0]
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            // A date that cannot be parsed falls back to 14 days, the same as any exception below.
            val date = sdf.parse(clean) ?: return 14
            val diff = System.currentTimeMillis() - date.time
            // Integer division truncates partial days; a date in the future yields a negative
            // difference that is clamped to 0.
            val days = (diff / (1000 * 60 * 60 * 24)).toInt()
            if (days < 0) 0 else days
        } catch (e: Exception) {
            14
        }
    }

    fun loadCatalogFromServer() {
        viewModelScope.launch {
            val res = syncClient.fetchCatalog()
            if (res.isSuccess) {
                val catalog = res.getOrThrow()
                // An empty catalog from the server is ignored so the existing catalog is not
                // wiped.
                if (catalog.isNotEmpty()) {
                    BuildingCatalog.updateCatalog(catalog)
                    addLog("✓ Оновлено каталог з сервера: ${catalog.size} об'єктів")

                    val cur = _uiState.value.selectedBuilding
                    if (cur != null) {
                        // The selected building is re-selected from the fresh entry matched by
                        // serial number, without the "selected" log line.
                        val found = catalog.find { it.serialNumber == cur.serialNumber }
                        if (found != null) {
                            selectBuilding(found, forceLog = false)
                        }
                    }
                }
            }
        }
    }

    fun selectBuilding(building: BuildingInfo?, forceLog: Boolean = true) {
        // Clearing the selection also clears all local statistics so stale numbers are not shown
        // for automatic detection.
        if (building == null) {
            _uiState.value = _uiState.value.copy(
                selectedBuilding = null,
                localLastRecordDate = null,
                localRecordsCount = null,
                localMissingDays = null,
                localRecommendedDays = null,
                isLocalDatabaseActive = false
            )
            if (forceLog) addLog("Обрано: Автовизначення лічильника")
            return
        }

        var lastDate = building.lastRecordDate
        var recCount = building.recordsCount

        // Якщо локальні дані відсутні або обнулені, підтягуємо їх з локальної бази
        if (lastDate.isNullOrEmpty() || recCount == 0) {
            val localStats = dbHelper.getLastArchiveDateAndCount(building.serialNumber)
            if (localStats.second > 0) {
                lastDate = localStats.first
                recCount = localStats.second
            }
        }

        // Створюємо копію об'єкта з гарантовано синхронізованими полями
        val b = building.copy(lastRecordDate = lastDate, recordsCount = recCount)

        val missing = if (!lastDate.isNullOrEmpty()) calculateDaysSince(lastDate) else null
        val recommendedDays = if (recCount != 0) {
            if (!lastDate.isNullOrEmpty()) {
                // One day of overlap on top of the gap, so a record read 5 days ago gives 6 days
                // and a future date (clamped to 0 missing) gives 1.
                Math.max(1, (missing ?: 0) + 1)
            } else {
                // With records but no last date there is no gap to measure, so the full 360-day
                // depth is used, as when there are no records at all.
                360
            }
        } else {
            360
        }

        val prevDays = _uiState.value.archiveDays
        // A previous depth above 30 days counts as a deep read and survives a building change when
        // it is at least 45; the list entries are all above 30, so only the threshold decides.
        val isDeepMode = prevDays in listOf(45, 180, 360, 460, 730) || prevDays > 30
        // Otherwise the depth resets to the recommendation, e.g. previous 14 with recommendation 8
        // gives 8, previous 180 stays 180.
        val finalDays = if (isDeepMode && prevDays >= 45) prevDays else recommendedDays

        val prevBuilding = _uiState.value.selectedBuilding

        _uiState.value = _uiState.value.copy(
            selectedBuilding = b,
            archiveDays = finalDays,
            localLastRecordDate = lastDate,
            localRecordsCount = recCount,
            localMissingDays = missing,
            localRecommendedDays = recommendedDays
        )

        val prevAddr = prevBuilding?.let { "${it.address} (${it.meterType}, № ${it.serialNumber})" } ?: "Автовизначення зі списку"
        val newAddr = "${b.address} (${b.meterType}, № ${b.serialNumber})"
        // The comparison uses address, type and serial together, so re-selecting the same meter
        // logs only when forceLog is set.
        if (prevAddr != newAddr) {
            logConfigEvent("ЗМІНА ОБ'ЄКТА: $prevAddr → $newAddr")
        } else if (forceLog) {
            addLog("Обрано: ${b.address} (${b.meterType}, № ${b.serialNumber})")
        }

        if (recCount != 0) {
            if (!lastDate.isNullOrEmpty()) {
                val daysAgoStr = missing
                addLog("📊 Локально: $recCount діб (останній запис від $lastDate, ${daysAgoStr} дн. тому).")
                addLog("💡 Попередня рекомендація: $recommendedDays діб ($daysAgoStr дн. пропущено + 1 доба перекриття).")
            } else {
                addLog("⭐ ПЕРШИЙ ЗЙОМ: у локальній базі немає попередніх записів. Встановлено 360 діб.")
            }
        } else {
            addLog("⭐ ПЕРШИЙ ЗЙОМ: у локальній базі немає попередніх записів. Встановлено 360 діб.")
        }

        // Одразу просимо сервер перевірити актуальність
        refreshServerMeterStatus(b.serialNumber)

    }

}
