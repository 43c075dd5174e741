package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.updater.AppUpdater
import ua.jalvevex.heatmeters.usb.SerialConfig
import ua.jalvevex.heatmeters.usb.UsbSerialManager

class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    internal val usbManager = UsbSerialManager(application)

    private val dbHelper = MeterDbHelper(application)
    internal val syncClient = SyncClient(application)
    private val auditEventHistory = mutableListOf<String>()
    private val kyivTz = java.util.TimeZone.getTimeZone("Europe/Kyiv")

    /**
     * Versions from P onward expose a long version code; it is narrowed to Int here. If the
     * package lookup fails, 18 is used, and that value is what the update check compares against.
     */
    private val currentVersionCode: Int = try {
        val pInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            application.packageManager.getPackageInfo(application.packageName, 0).longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            application.packageManager.getPackageInfo(application.packageName, 0).versionCode
        }
        pInfo
    } catch (e: Exception) {
        18
    }
    private val currentVersionName: String = try {
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "2.8"
    } catch (e: Exception) {
        "2.8"
    }

    /**
     * Built during construction, before init runs, so every saved setting is read once from
     * SharedPreferences; the load helpers below run here while the class is still being
     * constructed.
     */
    internal val _uiState = MutableStateFlow(
        UiState(
            serverUrl = syncClient.getServerUrl(),
            unsyncedCount = syncClient.getUnsyncedCount(),
            serialConfig = loadSavedSerialConfig(),
            archiveType = loadSavedArchiveType(),
            archiveDays = loadSavedArchiveDays(),
            archiveHours = loadSavedArchiveHours(),
            selectedMeterFamily = loadSavedMeterFamily(),
            isAuthenticated = syncClient.isLoggedIn(),
            currentUsername = syncClient.getLoggedInUsername(),
            currentFullName = syncClient.getLoggedInFullName(),
            lastLoginTime = syncClient.getLastLoginTime(),
            deviceModel = syncClient.getDeviceModelString(),
            appVersionCode = currentVersionCode,
            appVersionName = currentVersionName
        )
    )
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private fun formatKyivTime(date: Date = Date()): String {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and logConfigEvent
        // may be called from more than one thread.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = kyivTz
        return f.format(date)
    }

    private fun logConfigEvent(eventDescription: String) {
        val timestamp = formatKyivTime()
        val logEntry = "[$timestamp] $eventDescription"
        // auditEventHistory is guarded by its own monitor and capped at 100 entries; once full,
        // each new entry drops the oldest one at index 0.
        synchronized(auditEventHistory) {
            auditEventHistory.add(logEntry)
            if (auditEventHistory.size > 100) {
                auditEventHistory.removeAt(0)
            }
        }
        addLog(eventDescription) // відобразити в головному вікні логів
    }

    private fun logStartupConfiguration() {
        val config = _uiState.value.serialConfig
        val protocolStr = if (config.useManualConfig) {
            "Ручний (${config.getSummary()})"
        } else {
            "Автоматичний (AUTO)"
        }
        val archType = _uiState.value.archiveType
        val archDays = _uiState.value.archiveDays
        val archHours = _uiState.value.archiveHours
        val family = _uiState.value.selectedMeterFamily
        val server = _uiState.value.serverUrl
        val operator = syncClient.getOperatorName()
        val device = syncClient.getDeviceModelString()

        val msg = "ВІДНОВЛЕННЯ НАЛАШТУВАНЬ ПІСЛЯ ЗАПУСКУ: Режим=$protocolStr | Архів=${archType.title} (добовий: $archDays діб, погодинний: $archHours год) | Сімейство=${family.title} (${family.badge}) | Сервер=$server | Оператор=$operator | Пристрій=$device"
        logConfigEvent(msg)
    }

    private fun loadSavedSerialConfig(): SerialConfig {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        val isManual = prefs.getBoolean("pref_serial_manual", false)
        val proto = prefs.getString("pref_serial_proto", "AUTO") ?: "AUTO"
        
        // In auto mode only the saved protocol string matters: "AUTO_CABLE" selects the cable
        // preset and any other value, including the default "AUTO", selects the optical one. The
        // other serial fields are ignored.
        if (!isManual) {
            return if (proto == "AUTO_CABLE") SerialConfig.AUTO_CABLE else SerialConfig.AUTO_OPTICAL
        }
        
        return SerialConfig(
            useManualConfig = true,
            protocol = proto,
            baudRate = prefs.getInt("pref_serial_baud", 9600),
            dataBits = prefs.getInt("pref_serial_databits", 8),
            stopBits = prefs.getInt("pref_serial_stopbits", 1),
            parity = prefs.getInt("pref_serial_parity", 0),
            dtr = prefs.getBoolean("pref_serial_dtr", false),
            rts = prefs.getBoolean("pref_serial_rts", true),
            iecAddress = prefs.getString("pref_serial_addr", "") ?: "",
            presetName = prefs.getString("pref_serial_name", "") ?: ""
        )
    }

    private fun saveSerialConfig(config: SerialConfig) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        // All serial fields are written in one editor and applied together, so a reload never sees
        // half of a config.
        prefs.edit().apply {
            putBoolean("pref_serial_manual", config.useManualConfig)
            putString("pref_serial_proto", config.protocol)
            putInt("pref_serial_baud", config.baudRate)
            putInt("pref_serial_databits", config.dataBits)
            putInt("pref_serial_stopbits", config.stopBits)
            putInt("pref_serial_parity", config.parity)
            putBoolean("pref_serial_dtr", config.dtr)
            putBoolean("pref_serial_rts", config.rts)
            putString("pref_serial_addr", config.iecAddress)
            putString("pref_serial_name", config.presetName)
            apply()
        }
    }

    private fun loadSavedArchiveType(): ArchiveType {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        // A missing key or a name that no longer matches an enum constant (valueOf throws) both
        // give DAILY, so renaming a constant silently resets the user's choice.
        val saved = prefs.getString("pref_archive_type", null) ?: return ArchiveType.DAILY
        return try {
            ArchiveType.valueOf(saved)
        } catch (e: Exception) {
            ArchiveType.DAILY
        }
    }

    private fun saveArchiveType(type: ArchiveType) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("pref_archive_type", type.name).apply()
    }

    private fun loadSavedArchiveDays(): Int {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getInt("pref_archive_days", 30)
        // Out-of-range saved values (outside 1..730, e.g. 0 or 1000) fall back to 30 rather than
        // being clamped; the save side does not check the range.
        return if (saved in 1..730) saved else 30
    }

    private fun saveArchiveDays(days: Int) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("pref_archive_days", days).apply()
    }

    private fun loadSavedArchiveHours(): Int {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getInt("pref_archive_hours", 48)
        // Same rule as the day count: anything outside 1..720 (up to 30 days of hours) falls back
        // to 48.
        return if (saved in 1..720) saved else 48
    }

    private fun saveArchiveHours(hours: Int) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("pref_archive_hours", hours).apply()
    }

    private fun loadSavedMeterFamily(): ua.jalvevex.heatmeters.protocol.MeterFamily {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        // As with the archive type, an absent or unknown stored name yields ALL.
        val saved = prefs.getString("pref_meter_family", null) ?: return ua.jalvevex.heatmeters.protocol.MeterFamily.ALL
        return try {
            ua.jalvevex.heatmeters.protocol.MeterFamily.valueOf(saved)
        } catch (e: Exception) {
            ua.jalvevex.heatmeters.protocol.MeterFamily.ALL
        }
    }

    private fun saveMeterFamily(family: ua.jalvevex.heatmeters.protocol.MeterFamily) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("pref_meter_family", family.name).apply()
    }

    /**
     * Order matters: the startup log reads _uiState, so it must come after the state is built; the
     * update check and catalog load launch coroutines and return without waiting.
     */
    init {
        logStartupConfiguration()
        refreshUsbStatus()
        refreshHistory()
        checkForUpdates(silent = true) // Фоновая проверка новой версии при запуске
        loadCatalogFromServer() // Автоматична синхронізація довідника приладів з сервера
    }

    fun checkForUpdates(silent: Boolean = false) {
        viewModelScope.launch {
            val updateInfo = AppUpdater.checkForUpdate(currentVersionCode, _uiState.value.serverUrl)
            if (updateInfo != null) {
                _uiState.value = _uiState.value.copy(
                    availableUpdate = updateInfo,
                    showUpdateDialog = !silent
                )
                if (silent) {
                    addLog("Фоновий пошук оновлень: знайдено нову версію v${updateInfo.versionName}")
                } else {
                    addLog("Знайдено актуальну версію v${updateInfo.versionName}")
                }
            } else if (!silent) {
                addLog("На сервері встановлена актуальна версія додатка.")
            }
        }
    }

    fun setShowUpdateDialog(show: Boolean) {
        _uiState.value = _uiState.value.copy(showUpdateDialog = show)
    }

    fun startAppUpdate(context: Context) {
        // Does nothing unless a prior check stored an update.
        val updateInfo = _uiState.value.availableUpdate ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isUpdatingApp = true, appUpdateProgress = 0f)
            AppUpdater.downloadAndInstall(
                context = context,
                updateInfo = updateInfo,
                baseServerUrl = _uiState.value.serverUrl,
                onProgress = { progress ->
                    _uiState.value = _uiState.value.copy(appUpdateProgress = progress)
                },
                onError = { msg ->
                    _uiState.value = _uiState.value.copy(appUpdateError = msg)
                    addLog("Помилка оновлення програми: $msg")
                }
            )
            // Reset after downloadAndInstall returns, whether it succeeded or reported an error
            // through onError.
            _uiState.value = _uiState.value.copy(isUpdatingApp = false)
        }
    }

    fun addLog(message: String) {
        // Unlike formatKyivTime, this uses the device zone and locale and shows only time of day.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val entry = "[$time] $message"
        val currentLogs = _uiState.value.logs.toMutableList()
        // Newest entry goes first and the list holds at most 50, so adding the 51st drops the last
        // (oldest) item. Building a new list and assigning it makes the StateFlow emit; mutating
        // in place would not.
        currentLogs.add(0, entry)
        if (currentLogs.size > 50) {
            currentLogs.removeAt(currentLogs.size - 1)
        }
        _uiState.value = _uiState.value.copy(logs = currentLogs)
    }

    fun setError(message: String) {
        // Logged first, then shown; the error message stays in state until something clears it.
        addLog("ПОМИЛКА: $message")
        _uiState.value = _uiState.value.copy(errorMessage = message)
        playErrorSignal() // Гудок при ошибке
    }

    fun checkAndRequestUsbPermission() {
        // A permission request is made only when a device is attached and access is not yet
        // granted, so repeated calls do not prompt again.
        if (usbManager.isDeviceConnected() && !usbManager.hasUsbPermission()) {
            addLog("Запит дозволу Android на доступ до USB...")
            usbManager.requestUsbPermission()
        }
    }
}
