/*
 * Holds the state of a heat-meter reading screen in one StateFlow of UiState and carries the user
 * actions: serial-port and archive settings kept in SharedPreferences, USB detection and
 * permission, meter readouts through UsbSerialManager, local storage in MeterDbHelper, and server
 * login, catalog, meter status and upload through SyncClient. Each action replaces the state with
 * a modified copy, so the UI only has to observe uiState. A readout is saved to the database, then
 * history is refreshed, then an automatic upload may start. Selecting a building derives the
 * archive depth from local data and then asks the server for the meter's status. Two logs run side
 * by side: the on-screen list fed by addLog and a Kyiv-time audit list of setting changes.
 */
package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.jalvevex.heatmeters.data.BuildingCatalog
import ua.jalvevex.heatmeters.data.BuildingInfo
import ua.jalvevex.heatmeters.data.db.HistoryItem
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.gps.GpsLocationHelper
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.sync.testServerConnection
import ua.jalvevex.heatmeters.updater.AppUpdater
import ua.jalvevex.heatmeters.usb.SerialConfig
import ua.jalvevex.heatmeters.usb.UsbSerialManager

/**
 * The view model is scoped to the Application rather than an Activity, so most toast, clipboard,
 * file and share calls below go through getApplication.
 */
class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the single instance used for readouts, probes, the optical test and stop requests,
     * so requestStop reaches the readout that is running. It is internal so the screen can reach
     * it too.
     */
    internal val usbManager = UsbSerialManager(application)

    /**
     * Local readout database: it holds the history list, the archive rows per reading and, per
     * serial, the last archive date and record count that selectBuilding uses.
     */
    private val dbHelper = MeterDbHelper(application)
    internal val syncClient = SyncClient(application)
    /**
     * Audit trail of setting changes. logConfigEvent caps it at 100 entries and guards it with its
     * own monitor.
     */
    private val auditEventHistory = mutableListOf<String>()
    /**
     * Zone for audit timestamps: audit entries carry Kyiv time, while addLog entries carry device
     * time.
     */
    private val kyivTz = java.util.TimeZone.getTimeZone("Europe/Kiev")

    /**
     * Version code of the installed package, which AppUpdater compares with the server's. From
     * Android P on, the long code is narrowed with toInt. Any lookup failure falls back to a fixed
     * code.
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
    /**
     * Version name kept in the state. A null name or a failed lookup gives the same fixed
     * fallback.
     */
    private val currentVersionName: String = try {
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "2.8"
    } catch (e: Exception) {
        "2.8"
    }

    /**
     * Initial state built from saved preferences and the session stored in SyncClient. Kotlin runs
     * property initializers and init blocks in declaration order. So syncClient and the version
     * fields above must stay before this line, and the init block below must stay after it,
     * because logStartupConfiguration reads _uiState.value.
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
            isLoggedIn = syncClient.isLoggedIn(),
            loggedInUsername = syncClient.getLoggedInUsername(),
            loggedInFullName = syncClient.getLoggedInFullName(),
            lastLoginTime = syncClient.getLastLoginTime(),
            deviceModelString = syncClient.getDeviceModelString(),
            appVersionCode = currentVersionCode,
            appVersionName = currentVersionName
        )
    )
    /**
     * Read-only view for the UI. Every change in this class is made through _uiState, which is
     * internal, so other code in the module can also write it.
     */
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * A new formatter is made on each call so no SimpleDateFormat, which is not thread-safe, is
     * shared between calls. The output is year-month-day hour:minute:second in Kyiv time.
     */
    private fun formatKyivTime(date: Date = Date()): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        f.timeZone = kyivTz
        return f.format(date)
    }

    /**
     * Records a setting change twice: once with a Kyiv timestamp in the bounded audit list, and
     * once through addLog in the on-screen log, which adds its own device-time stamp.
     */
    private fun logConfigEvent(eventDescription: String) {
        val timestamp = formatKyivTime()
        val logEntry = "[$timestamp] $eventDescription"
        synchronized(auditEventHistory) {
            auditEventHistory.add(logEntry)
            // The oldest entry is dropped as soon as the list grows past 100, so it holds at most
            // the latest 100 events.
            if (auditEventHistory.size > 100) {
                auditEventHistory.removeAt(0)
            }
        }
        addLog(eventDescription) // відобразити в головному вікні логів
    }

    /**
     * Writes one audit line at startup summing up the restored state: port mode, archive type,
     * both archive depths, meter family, server URL, operator and device model. It reads the
     * state, so it can only run after _uiState has been built.
     */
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

    /**
     * Rebuilds the port settings from preferences. In auto mode only the stored protocol matters:
     * the string AUTO_CABLE gives the cable preset, and any other value, the AUTO default
     * included, gives the optical preset. In manual mode each field is read with its own default,
     * such as 9600 baud, 8 data bits, 1 stop bit, parity 0, RTS on and DTR off.
     */
    private fun loadSavedSerialConfig(): SerialConfig {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        val isManual = prefs.getBoolean("pref_serial_manual", false)
        val proto = prefs.getString("pref_serial_proto", "AUTO") ?: "AUTO"
        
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

    /**
     * Writes every SerialConfig field under the keys that loadSavedSerialConfig reads.
     * SharedPreferences.apply commits asynchronously, so the state update that follows does not
     * wait for the disk.
     */
    private fun saveSerialConfig(config: SerialConfig) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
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

    /**
     * A missing key gives DAILY. A stored name that is not a current enum constant makes valueOf
     * throw, which also falls back to DAILY.
     */
    private fun loadSavedArchiveType(): ArchiveType {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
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

    /**
     * A stored depth outside 1 to 730 days falls back to 30; for example, a stored 0 or 1000 loads
     * as 30.
     */
    private fun loadSavedArchiveDays(): Int {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getInt("pref_archive_days", 30)
        return if (saved in 1..730) saved else 30
    }

    private fun saveArchiveDays(days: Int) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("pref_archive_days", days).apply()
    }

    /**
     * The hourly depth must lie within 1 to 720 hours; anything else, such as 0, loads as 48.
     */
    private fun loadSavedArchiveHours(): Int {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getInt("pref_archive_hours", 48)
        return if (saved in 1..720) saved else 48
    }

    private fun saveArchiveHours(hours: Int) {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("pref_archive_hours", hours).apply()
    }

    /**
     * Same fallback as for the archive type: a missing or unknown name gives MeterFamily.ALL.
     */
    private fun loadSavedMeterFamily(): ua.jalvevex.heatmeters.protocol.MeterFamily {
        val prefs = getApplication<Application>().getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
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
     * Startup order: the audit summary, USB status and history load run synchronously during
     * construction. The update check and the catalog download start coroutines and report back
     * through the state later.
     */
    init {
        logStartupConfiguration()
        refreshUsbStatus()
        refreshHistory()
        checkForUpdates(silent = true) // Фоновая проверка новой версии при запуске
        loadCatalogFromServer() // Автоматична синхронізація довідника приладів з сервера
    }

    /**
     * isCheckingUpdate is cleared once AppUpdater answers, found or not, and a null answer counts
     * as no newer version. A silent check never opens the dialog and logs only when it finds
     * something. A manual check opens the dialog, or logs that the installed version is current.
     */
    fun checkForUpdates(silent: Boolean = false) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCheckingUpdate = true)
            val updateInfo = AppUpdater.checkForUpdate(currentVersionCode, _uiState.value.serverUrl)
            _uiState.value = _uiState.value.copy(isCheckingUpdate = false)
            if (updateInfo != null) {
                _uiState.value = _uiState.value.copy(
                    availableUpdate = updateInfo,
                    updateAssetUrl = updateInfo.apkUrl,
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

    /**
     * Does nothing unless an earlier check stored availableUpdate. Progress arrives as a Float in
     * downloadProgress, and errors go to appUpdateError and the log. isDownloadingUpdate is
     * cleared after downloadAndInstall returns.
     */
    fun startAppUpdate(context: Context) {
        val updateInfo = _uiState.value.availableUpdate ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isDownloadingUpdate = true, downloadProgress = 0f)
            AppUpdater.downloadAndInstall(
                context = context,
                updateInfo = updateInfo,
                baseServerUrl = _uiState.value.serverUrl,
                onProgress = { progress ->
                    _uiState.value = _uiState.value.copy(downloadProgress = progress)
                },
                onError = { msg ->
                    _uiState.value = _uiState.value.copy(appUpdateError = msg)
                    addLog("Помилка оновлення програми: $msg")
                }
            )
            _uiState.value = _uiState.value.copy(isDownloadingUpdate = false)
        }
    }

    /**
     * Each entry is prepended with a device-time stamp, so the list is newest first; copying and
     * exporting reverse it. At most 50 entries are kept, dropping the oldest from the end. Each
     * call replaces the whole list in the state.
     */
    fun addLog(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val entry = "[$time] $message"
        val currentLogs = _uiState.value.logs.toMutableList()
        currentLogs.add(0, entry)
        if (currentLogs.size > 50) {
            currentLogs.removeAt(currentLogs.size - 1)
        }
        _uiState.value = _uiState.value.copy(logs = currentLogs)
    }

    /**
     * For failures the user must see: logs the message with an error prefix, puts it in the status
     * line, and plays the error tone and vibration.
     */
    fun setError(message: String) {
        addLog("ПОМИЛКА: $message")
        _uiState.value = _uiState.value.copy(statusText = message)
        playErrorSignal() // Гудок при ошибке
    }

    /**
     * Asks Android only when a device is attached and permission is missing. The answer is not
     * awaited here, so callers return and the user presses again once permission is granted.
     */
    fun checkAndRequestUsbPermission() {
        if (usbManager.isDeviceConnected() && !usbManager.hasUsbPermission()) {
            addLog("Запит дозволу Android на доступ до USB...")
            usbManager.requestUsbPermission()
        }
    }

    /**
     * Recomputes the USB fields and the status line. In auto mode it also switches between the
     * cable and optical presets to match the detected hardware, saving and auditing the switch. A
     * config whose isAuto is false is left as it is.
     */
    fun refreshUsbStatus() {
        val connected = usbManager.isDeviceConnected()
        val name = if (connected) usbManager.getConnectedDeviceName() else null
        val hasPerm = if (connected) usbManager.hasUsbPermission() else false
        val hw = if (connected) usbManager.getHardwareType() else null

        // Якщо підключено пристрій, а ми в режимі Авто — міняємо протокол під тип обладнання
        var currentCfg = _uiState.value.serialConfig
        // The preset is swapped only when the protocol differs, so repeated refreshes with the
        // same hardware neither rewrite preferences nor add audit lines.
        if (connected && hw != null && currentCfg.isAuto) {
            val targetAutoCfg = if (hw.isCable) SerialConfig.AUTO_CABLE else SerialConfig.AUTO_OPTICAL

            if (currentCfg.protocol != targetAutoCfg.protocol) {
                currentCfg = targetAutoCfg
                saveSerialConfig(currentCfg)
                logConfigEvent("⚡ АВТОВИЗНАЧЕННЯ ОБЛАДНАННЯ: виявлено ${hw.label} → встановлено ${currentCfg.presetName}")
            }
        }

        // The label is chosen in this order: the two auto presets, then a named preset, then plain
        // manual.
        val modeLabel = when {
            currentCfg.isCableAuto -> "АВТО-ШНУР"
            currentCfg.isOpticalAuto -> "АВТО-ОПТИКА"
            currentCfg.presetName.isNotEmpty() -> currentCfg.presetName
            else -> "РУЧНИЙ"
        }

        // The first matching case wins: no device, then missing permission, then cable or optical
        // hardware, then a device whose hardware type came back null.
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
            statusText = status
        )

        // This line is logged on every refresh while a device is connected, so repeated checks add
        // repeated lines.
        if (connected) {
            addLog("USB: Виявлено $name (режим: $modeLabel, дозвіл: ${if (hasPerm) "є" else "потрібен"})")
        }
    }

    /**
     * Counts whole days since the date part of dateStr, which is the text before the first space,
     * read as yyyy-MM-dd in the device zone. Integer division rounds down, so 5 days and 20 hours
     * gives 5. A future date gives 0, and unparsable text gives 14.
     */
    private fun calculateDaysSince(dateStr: String): Int {
        return try {
            val clean = dateStr.trim().split(" ")[0]
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            val date = sdf.parse(clean) ?: return 14
            val diff = System.currentTimeMillis() - date.time
            val days = (diff / (1000 * 60 * 60 * 24)).toInt()
            if (days < 0) 0 else days
        } catch (e: Exception) {
            14
        }
    }

    /**
     * Fetches the building catalog. A failure or an empty list leaves the current catalog
     * untouched and logs nothing. After a non-empty update, the selected building is selected
     * again from the new list by serial number with forceLog off, so its counts and dates refresh
     * and selectBuilding asks the server for status again.
     */
    fun loadCatalogFromServer() {
        viewModelScope.launch {
            val res = syncClient.fetchCatalog()
            if (res.isSuccess) {
                val catalog = res.getOrThrow()
                if (catalog.isNotEmpty()) {
                    BuildingCatalog.updateCatalog(catalog)
                    addLog("✓ Оновлено каталог з сервера: ${catalog.size} об'єктів")

                    val cur = _uiState.value.selectedBuilding
                    if (cur != null) {
                        val found = catalog.find { it.serialNumber == cur.serialNumber }
                        if (found != null) {
                            selectBuilding(found, forceLog = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses a building and derives the daily archive depth. Null clears the selection and all
     * local statistics. Otherwise the building's own last date and count are used, filled from the
     * local database when missing. The results go into the state, a change of object is audited,
     * and the server status check starts last.
     */
    fun selectBuilding(building: BuildingInfo?, forceLog: Boolean = true) {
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

        // missing is null only when there is no last date; otherwise calculateDaysSince always
        // gives a number.
        val missing = if (!lastDate.isNullOrEmpty()) calculateDaysSince(lastDate) else null
        // The recommended depth is the missed days plus one day of overlap, and at least 1. For
        // example, a last record 5 days ago gives 6, and one from today gives 1. With no count, or
        // no date, the recommendation is 360 days.
        val recommendedDays = if (recCount != 0) {
            if (!lastDate.isNullOrEmpty()) {
                Math.max(1, (missing ?: 0) + 1)
            } else {
                360
            }
        } else {
            360
        }

        // A depth of 45 days or more already in the state is kept as a deliberate deep read, and
        // anything up to 44 is replaced by the recommendation. For example, 30 or 40 becomes the
        // recommended 6, while 180 stays 180. The depth is only put in the state here, because
        // setArchiveDays, which saves it, is not called.
        val prevDays = _uiState.value.archiveDays
        val isDeepMode = prevDays in listOf(45, 180, 360, 460, 730) || prevDays > 30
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

        // Objects are compared by their address, type and serial text. Selecting the same object
        // again, as loadCatalogFromServer does, logs only when forceLog is set. The very first
        // choice is compared against the auto-detect label.
        val prevAddr = prevBuilding?.let { "${it.address} (${it.meterType}, № ${it.serialNumber})" } ?: "Автовизначення зі списку"
        val newAddr = "${b.address} (${b.meterType}, № ${b.serialNumber})"
        if (prevAddr != newAddr) {
            logConfigEvent("ЗМІНА ОБ'ЄКТА: $prevAddr → $newAddr")
        } else if (forceLog) {
            addLog("Обрано: ${b.address} (${b.meterType}, № ${b.serialNumber})")
        }

        // Both branches without a usable count or date report a first readout of 360 days, which
        // matches recommendedDays.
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

    /**
     * Asks the server how far its data for the meter reaches. Without an argument it uses the
     * selected building's serial; with neither, it returns without starting anything.
     * isCheckingServerStatus is set while the request runs, and a failed request only clears it.
     */
    fun refreshServerMeterStatus(meterSerial: String? = null) {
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
                
                // Auto-tracking holds only while the current depth still equals the previous
                // server recommendation. For example, with a previous recommendation of 6 and a
                // depth of 6, a new recommendation of 9 becomes the depth, while a depth of 10
                // stays 10. Before the first server answer recommendedDays is null, so that first
                // answer leaves the depth unchanged.
                val shouldAutoTrack = if (prevRec != null && currentDays == prevRec) {
                    true // Пользователь оставил рекомендованное значение
                } else {
                    false // Пользователь вручную выбрал свою глубину (напр. 10 дней) - соблюдаем её!
                }
                
                val activeDepth = if (shouldAutoTrack) status.recommendedDays else currentDays
                
                _uiState.value = _uiState.value.copy(
                    isCheckingServerStatus = false,
                    serverLastDate = status.lastDate,
                    serverRecordsCount = status.recordsCount,
                    serverDaysMissing = status.daysMissing,
                    recommendedDays = status.recommendedDays,
                    archiveDays = activeDepth
                )
                
                // These lines only write the log. The state above already holds the server values,
                // including a null date when the server has no records for the meter.
                if (status.lastDate != null) {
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
                _uiState.value = _uiState.value.copy(isCheckingServerStatus = false)
            }
        }
    }

    /**
     * The state takes the URL read back from syncClient rather than the argument, so it shows what
     * the client stored. The catalog is then reloaded from that server.
     */
    fun setServerUrl(url: String) {
        syncClient.setServerUrl(url)
        _uiState.value = _uiState.value.copy(serverUrl = syncClient.getServerUrl())
        addLog("Сервер синхронізації встановлено: ${syncClient.getServerUrl()}")
        // Перезагрузить каталог с нового сервера
        loadCatalogFromServer()
    }

    /**
     * Searches the Wi-Fi network through syncClient. A found URL goes into the state, is confirmed
     * with a toast and triggers a catalog reload. onResult receives the URL, or null when nothing
     * was found.
     */
    fun discoverServer(onResult: (String?) -> Unit = {}) {
        viewModelScope.launch {
            addLog("Пошук сервера синхронізації у Wi-Fi мережі...")
            val found = syncClient.autoDiscoverServer()
            if (found != null) {
                _uiState.value = _uiState.value.copy(serverUrl = found)
                addLog("✓ Сервер синхронізації знайдено: $found")
                android.widget.Toast.makeText(getApplication<Application>(), "Знайдено сервер: $found", android.widget.Toast.LENGTH_SHORT).show()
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

    /**
     * The flag is stored in syncClient, and triggerAutoSync reads it after each successful
     * readout.
     */
    fun setAutoSyncEnabled(enabled: Boolean) {
        syncClient.setAutoSyncEnabled(enabled)
        addLog("Авто-відправка на веб-сервер: ${if (enabled) "УВІМКНЕНО" else "ВИМКНЕНО"}")
    }

    fun getOperatorName(): String = syncClient.getOperatorName()

    fun setOperatorName(name: String) {
        syncClient.setOperatorName(name)
    }

    /**
     * Signs in through syncClient; the isLoggingIn check turns away a second call once the
     * coroutine has set the flag. On success the state takes the server's username and full name,
     * falling back to the typed name and the stored full name, and the catalog is reloaded. On
     * failure the error goes to loginError, the log and a long toast, and onResult gets a flag and
     * a message.
     */
    fun login(username: String, password: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        if (_uiState.value.isLoggingIn) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingIn = true, loginError = null)
            val deviceModel = syncClient.getDeviceModelString()
            addLog("Авторизація оператора $username з пристрою $deviceModel...")
            val result = syncClient.login(username, password)
            _uiState.value = _uiState.value.copy(isLoggingIn = false)
            if (result.isSuccess) {
                val authResp = result.getOrThrow()
                playSuccessSignal()
                val fullName = authResp.user?.full_name ?: syncClient.getLoggedInFullName()
                val loginName = authResp.user?.username ?: username.trim()
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = true,
                    loggedInUsername = loginName,
                    loggedInFullName = fullName,
                    lastLoginTime = syncClient.getLastLoginTime(),
                    deviceModelString = syncClient.getDeviceModelString(),
                    loginError = null
                )
                addLog("✓ Успішний вхід! Оператор: $fullName. Пристрій '$deviceModel' зареєстровано в хмарі.")
                Toast.makeText(getApplication(), "✓ Пристрій зареєстровано за $fullName", Toast.LENGTH_SHORT).show()
                // Завантажуємо каталог одразу після входу
                loadCatalogFromServer()
                onResult(true, "Успішний вхід")
            }
            // A Result is either success or failure, so exactly one of these two separate checks
            // runs.
            if (result.isFailure) {
                playErrorSignal()
                val error = result.exceptionOrNull()?.localizedMessage ?: "Помилка входу"
                _uiState.value = _uiState.value.copy(loginError = error)
                addLog("❌ Помилка входу: $error")
                Toast.makeText(getApplication(), "❌ Помилка: $error", Toast.LENGTH_LONG).show()
                onResult(false, error)
            }
        }
    }

    /**
     * Ends the session in syncClient and clears isLoggedIn. The name fields stay in the state
     * until refreshAuthState reads them again.
     */
    fun logout() {
        syncClient.logout()
        _uiState.value = _uiState.value.copy(
            isLoggedIn = false,
            loginError = null
        )
        addLog("Користувач вийшов з облікового запису")
        Toast.makeText(getApplication(), "Вихід виконано", Toast.LENGTH_SHORT).show()
    }

    /**
     * Reads every session field from syncClient again, so the state matches what the client has
     * stored.
     */
    fun refreshAuthState() {
        _uiState.value = _uiState.value.copy(
            isLoggedIn = syncClient.isLoggedIn(),
            loggedInUsername = syncClient.getLoggedInUsername(),
            loggedInFullName = syncClient.getLoggedInFullName(),
            lastLoginTime = syncClient.getLastLoginTime(),
            deviceModelString = syncClient.getDeviceModelString()
        )
    }

    /**
     * syncClient.testServerConnection resolves to the imported extension function, not to this
     * method, because its receiver is a SyncClient. When the server answers, the catalog is also
     * reloaded.
     */
    fun testServerConnection(url: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            addLog("Перевірка зв'язку з веб-сервером $url...")
            val result = syncClient.testServerConnection(url)
            if (result.isSuccess) {
                val msg = result.getOrThrow()
                addLog("✓ $msg")
                // Reload the catalog once the server answered
                loadCatalogFromServer()
                onResult(true, msg)
            }
            if (result.isFailure) {
                val err = result.exceptionOrNull()?.localizedMessage ?: "Помилка підключення"
                addLog("❌ Немає зв'язку з веб-сервером: $err")
                onResult(false, err)
            }
        }
    }

    fun syncSingleFromJournal(readingId: Long) {
        // Skipped while a bulk sync is running; concurrent single sends are not blocked, and each
        // one overwrites syncingItemId.
        if (_uiState.value.isSyncing) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(syncingItemId = readingId)
            // The title comes from the loaded history list; a reading that is not in the list is
            // named by its id.
            val item = _uiState.value.history.find { it.id == readingId }
            val titleStr = item?.address ?: "Запис #$readingId"
            
            addLog("📡 Відправка $titleStr на сервер (${syncClient.getServerUrl()})...")
            val result = syncClient.syncSingle(readingId)
            _uiState.value = _uiState.value.copy(syncingItemId = null)
            
            // On success the server's message goes to the log and a toast. History and the catalog
            // are then reloaded, so the sync marks and the per-meter dates catch up.
            if (result.isSuccess) {
                val syncResp = result.getOrThrow()
                playSuccessSignal()
                val overlapStr = if (syncResp.overlap_days > 0) {
                    " (Стикування: ${syncResp.overlap_days} діб перевірено, +${syncResp.new_days} нових, збагачено ${syncResp.enriched_days})"
                } else if (syncResp.new_days > 0) {
                    " (+${syncResp.new_days} нових діб)"
                } else ""
                addLog(syncResp.message)
                Toast.makeText(getApplication(), syncResp.message, Toast.LENGTH_LONG).show()
                refreshHistory()
                loadCatalogFromServer()
            }
            
            if (result.isFailure) {
                playErrorSignal()
                val err = result.exceptionOrNull()?.localizedMessage ?: "Помилка зв'язку"
                addLog("❌ Помилка відправки $titleStr: $err")
                Toast.makeText(getApplication(), "❌ Помилка зв'язку: $err", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uploads after a readout, but only when auto sync is enabled. With a reading id only that
     * reading is sent; with null, every unsent one is. isSyncing stays set during the request,
     * which also makes syncSingleFromJournal and syncNow skip.
     */
    private fun triggerAutoSync(meterSerial: String, addr: String, readingId: Long?) {
        if (!syncClient.isAutoSyncEnabled()) return
        
        viewModelScope.launch {
            // Показуємо індикатор синхронізації
            _uiState.value = _uiState.value.copy(
                isSyncing = true,
                syncingItemId = readingId,
                syncMessage = "📡 Відправка знятих даних на веб-сервер..."
            )
            addLog("📡 Авто-відправка на веб-сервер (${syncClient.serverUrl})...")
            val syncResult = if (readingId != null) syncClient.syncSingle(readingId) else syncClient.syncAll()
            
            // Прибираємо індикатор синхронізації
            _uiState.value = _uiState.value.copy(
                isSyncing = false,
                syncingItemId = null
            )

            // A failure here is not treated as an error: there is no error signal, and the message
            // says the data stays on the phone, with the current unsent count, for a later upload.
            syncResult.onSuccess { response ->
                playSuccessSignal()
                val count = syncClient.getUnsyncedCount()
                val stikovka = if (response.overlap_days > 0) " (Стиковка: ${response.overlap_days} діб перевірено, +${response.new_days} нових, збагачено ${response.enriched_days})" 
                               else if (response.new_days > 0) " (+${response.new_days} нових діб)" 
                               else ""
                _uiState.value = _uiState.value.copy(
                    lastReadingIsSynced = true,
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
                    lastReadingIsSynced = false,
                    unsyncedCount = count,
                    syncMessage = msg
                )
                addLog("ℹ️ Веб-сервер недоступний: дані збережено локально на телефоні (${err.localizedMessage})")
            }
        }
    }

    /**
     * The config is saved first and then published, so a restart restores what the screen shows.
     * The audit line is written even when the old and new labels are equal.
     */
    fun updateSerialConfig(config: SerialConfig) {
        val oldConfig = _uiState.value.serialConfig
        saveSerialConfig(config)
        _uiState.value = _uiState.value.copy(serialConfig = config)

        val oldLabel = if (oldConfig.useManualConfig) "Ручний (${oldConfig.getSummary()})" else "Автоматичний (AUTO)"
        val newLabel = if (config.useManualConfig) "Ручний (${config.getSummary()})" else "Автоматичний (AUTO)"
        logConfigEvent("ЗМІНА РЕЖИМУ ПОРТУ: $oldLabel → $newLabel")
    }

    /**
     * These setters ignore a value equal to the current one, so repeated taps change neither
     * preferences nor the audit log.
     */
    fun setArchiveType(type: ArchiveType) {
        val oldType = _uiState.value.archiveType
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

    /**
     * Logs are stored newest first, so they are reversed to put the oldest line at the top of the
     * copied text. A clipboard failure is logged, not thrown.
     */
    fun copyLogsToClipboard() {
        try {
            val ctx = getApplication<Application>()
            val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val currentLogs = _uiState.value.logs.reversed().joinToString("\n")
            val clip = ClipData.newPlainText("Журнал діагностики", currentLogs)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(ctx, "📋 Журнал скопійовано в буфер обміну!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            addLog("Помилка копіювання в буфер: ${e.message}")
        }
    }

    /**
     * The list is emptied and then gets a single entry saying it was cleared.
     */
    fun clearLogs() {
        _uiState.value = _uiState.value.copy(logs = emptyList())
        addLog("Журнал очищено")
    }

    fun selectMeterFamily(family: MeterFamily) {
        val oldFamily = _uiState.value.selectedMeterFamily
        if (oldFamily == family) return
        
        saveMeterFamily(family)
        _uiState.value = _uiState.value.copy(selectedMeterFamily = family)
        logConfigEvent("ЗМІНА СІМЕЙСТВА ЛІЧИЛЬНИКА: ${oldFamily.title} (${oldFamily.badge}) → ${family.title} (${family.badge})")
    }

    /**
     * Only one GPS request runs at a time, guarded by isGpsLocating. The location is a latitude
     * and longitude pair. findNearest returns a building with its distance, which is compared
     * against 500 in the unit the log calls metres.
     */
    fun requestGpsLocation() {
        if (_uiState.value.isGpsLocating) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isGpsLocating = true)
            addLog("📍 GPS: Визначення координат та пошук найближчого об'єкта...")
            val context = getApplication<Application>()
            val location = GpsLocationHelper.getCurrentLocation(context)
            if (location != null) {
                val (lat, lon) = location
                val nearest = BuildingCatalog.findNearest(lat, lon)
                // The dialog opens only for a nearest building within 500 m, using the same limit
                // as the log branch below. A building farther away is still kept in
                // gpsNearestBuilding.
                _uiState.value = _uiState.value.copy(
                    gpsLocation = location,
                    gpsNearestBuilding = nearest,
                    showGpsPrompt = nearest != null && nearest.second <= 500,
                    isGpsLocating = false
                )
                if (nearest != null && nearest.second <= 500) {
                    addLog("📍 GPS знайдено: ${nearest.first.address} (${nearest.second} м, № ${nearest.first.serialNumber})")
                } else {
                    val coordsStr = String.format(Locale.US, "%.5f, %.5f", lat, lon)
                    addLog("📍 GPS: Координати [$coordsStr]. Поблизу (<500м) немає об'єктів.")
                    Toast.makeText(context, "📍 GPS визначено, поблизу немає об'єктів", Toast.LENGTH_SHORT).show()
                }
            } else {
                _uiState.value = _uiState.value.copy(isGpsLocating = false)
                addLog("⚠️ Не вдалося визначити GPS (увімкніть геолокацію на телефоні)")
                Toast.makeText(context, "⚠️ Увімкніть GPS геолокацію", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Accepts the GPS suggestion: it sets the building and the family mapped from it, and closes
     * the prompt. Unlike selectBuilding, it neither recomputes the archive depth nor asks the
     * server for status, and the family is not written to preferences.
     */
    fun confirmGpsBuilding(building: BuildingInfo) {
        val targetFamily = meterFamilyOf(building)

        val prevFamily = _uiState.value.selectedMeterFamily
        _uiState.value = _uiState.value.copy(
            selectedBuilding = building,
            selectedMeterFamily = targetFamily,
            showGpsPrompt = false
        )

        if (prevFamily != targetFamily) {
            logConfigEvent("ЗМІНА СІМЕЙСТВА ЗА GPS: ${prevFamily.title} → ${targetFamily.title} (об'єкт: ${building.address})")
        }
        addLog("✓ Підтверджено об'єкт за GPS: ${building.address} (№ ${building.serialNumber}, ${targetFamily.title})")
    }

    /**
     * Maps a building to a family by its protocol field, then by substrings of its type, and the
     * first matching line wins. For example, protocol KMP with a type containing 66 gives MC66,
     * because that line is checked first. When nothing matches, the result is ALL. readMeter uses
     * the same mapping.
     */
    private fun meterFamilyOf(building: BuildingInfo): MeterFamily = when {
        building.protocol == "MC66" || building.meterType.contains("66") -> MeterFamily.MC66
        building.protocol == "MBUS" || building.meterType.contains("СКС") || building.meterType.contains("QALCO") -> MeterFamily.MBUS
        building.protocol == "KMP" || building.meterType.contains("MULTICAL") -> MeterFamily.KMP
        building.protocol == "IEC" || building.meterType.contains("СКМ") -> MeterFamily.IEC
        building.protocol == "ERG" || building.meterType.contains("Ергомера") || building.meterType.contains("ERG") || building.meterType.contains("125") -> MeterFamily.ERGOMERA
        else -> MeterFamily.ALL
    }

    fun dismissGpsPrompt() {
        _uiState.value = _uiState.value.copy(showGpsPrompt = false)
    }

    /**
     * Sends a test request with the current port config, and each progress string goes both to
     * readProgress and to the log. Success is judged only by whether the returned text contains
     * the word Отримано, which also decides the success signal.
     */
    fun probeSerialPort() {
        if (_uiState.value.isReading) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isReading = true, cableTestInProgress = true, statusText = "Тестовий запит до порту...")
            val config = _uiState.value.serialConfig
            val result = usbManager.probeWithConfig(config) { prog ->
                _uiState.value = _uiState.value.copy(readProgress = prog)
                addLog(prog)
            }
            _uiState.value = _uiState.value.copy(isReading = false, cableTestInProgress = false, cableTestSuccess = result.contains("Отримано"))
            if (result.contains("Отримано")) playSuccessSignal()
        }
    }

    /**
     * Needs a connected device and USB permission. Without permission it asks and returns, and the
     * test starts when the user presses again. The test's outcome is not inspected, so the final
     * status and the success signal follow any test that completes.
     */
    fun testOpticalHead() {
        if (_uiState.value.isReading) return
        if (!usbManager.isDeviceConnected()) {
            setError("Оптична головка не підключена до телефону!")
            return
        }

        if (!usbManager.hasUsbPermission()) {
            addLog("Немає дозволу на USB! Відкриваємо запит системи...")
            usbManager.requestUsbPermission()
            _uiState.value = _uiState.value.copy(
                statusText = "Надайте дозвіл у спливаючому вікні Android!"
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isReading = true,
                readProgress = null,
                statusText = "Тестування ІЧ-передавача... Дивіться через камеру!"
            )

            usbManager.testOpticalHead { progress ->
                _uiState.value = _uiState.value.copy(readProgress = progress)
                addLog(progress)
            }

            _uiState.value = _uiState.value.copy(
                isReading = false,
                statusText = "Тест оптоголовки завершено ✓"
            )
            playSuccessSignal()
        }
    }

    /**
     * Only asks the manager to stop. The running readMeter coroutine still handles whatever result
     * performReadout then returns.
     */
    fun stopReadout() {
        if (_uiState.value.isReading) {
            addLog("⏹️ Зупинка зчитування користувачем (збереження вже отриманих діб)...")
            usbManager.requestStop()
        }
    }

    /**
     * Best-effort copy of one session log into the app's external files directory. The serial
     * keeps only letters, digits, underscore and hyphen, so AB 12/3 becomes AB123, and a null or
     * blank serial becomes UNKNOWN. Any failure is swallowed.
     */
    private fun saveSessionLogToFile(serial: String?, success: Boolean, logContent: String) {
        try {
            val app = getApplication<Application>()
            val logDir = File(app.getExternalFilesDir(null), "meter_readout_logs")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val status = if (success) "SUCCESS" else "FAILED"
            val safeSerial = serial?.takeIf { it.isNotBlank() }?.replace(Regex("[^a-zA-Z0-9_-]"), "") ?: "UNKNOWN"
            val fileName = "${timestamp}_${safeSerial}_${status}.log"
            val file = File(logDir, fileName)
            file.writeText(logContent)
        } catch (e: Exception) {
            // Ignore file write failure
        }
    }

    /**
     * Manual upload of every unsent reading, skipped while another bulk sync runs. Success
     * refreshes history and the unsent count. A failure plays the error signal and shows the
     * message in syncMessage and the log.
     */
    fun syncNow() {
        if (_uiState.value.isSyncing) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSyncing = true, syncMessage = "Синхронізація з базою...")
            addLog("Синхронізація з сервером ${syncClient.serverUrl}...")
            
            val syncResult = syncClient.syncAll()
            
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
            syncResult.exceptionOrNull()?.let { ex ->
                playErrorSignal()
                val errText = "Помилка синхронізації: ${ex.localizedMessage}"
                _uiState.value = _uiState.value.copy(syncMessage = errText)
                addLog("❌ $errText")
            }
        }
    }

    /**
     * Reloads history from the database and derives lastReadingIsSynced. With a known last reading
     * id, that row decides, and if the row is missing the previous flag stays. Without an id, the
     * first row decides, and an empty history gives false. readMeter sets lastReadingId before
     * calling this.
     */
    fun refreshHistory() {
        val items = dbHelper.getHistory()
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

    /**
     * Tone and vibration for success. A ToneGenerator failure is ignored, so the vibration still
     * runs.
     */
    private fun playSuccessSignal() {
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            toneGen.startTone(28, 350)
        } catch (e: Exception) {}
        // Waveform timings are in milliseconds and alternate off and on, starting with off: no
        // delay, buzz 150, pause 100, buzz 250.
        vibrate(longArrayOf(0, 150, 100, 250))
    }

    private fun playErrorSignal() {
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            toneGen.startTone(94, 400)
        } catch (e: Exception) {}
        // No delay, then a single 500 ms buzz.
        vibrate(longArrayOf(0, 500))
    }

    /**
     * From Android S on, the default vibrator comes from VibratorManager; before that, from the
     * deprecated Vibrator service. A repeat index of -1 plays the pattern once, and any failure is
     * ignored.
     */
    private fun vibrate(pattern: LongArray) {
        try {
            val context = getApplication<Application>()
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

    /**
     * Plain-text report of a readout for sharing; a null result gives an empty string. The address
     * prefers customAddress, then the selected building, then the address reported by the meter.
     * Flow, power and working hours appear only when positive, and the archive line names hours or
     * days according to the archive type.
     */
    fun generateShareText(result: ReadoutResult?, customAddress: String? = null): String {
        if (result == null) return ""
        val r = result.readings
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

    /**
     * The same report built from a stored history row, with fewer fields. Temperatures appear when
     * either one is positive, and mass M1 and the archive count each appear when positive. The
     * server sync status is always added.
     */
    fun generateHistoryShareText(item: HistoryItem): String {
        val sb = StringBuilder()
        sb.append("🔥 ЗВІТ ЗЧИТУВАННЯ ТЕПЛОЛІЧИЛЬНИКА\n")
        sb.append("🏢 Адреса: ${item.address}\n")
        sb.append("🔢 Лічильник: ${item.meterModel} (№ ${item.meterSerial})\n")
        sb.append("📅 Дата зняття: ${item.timestamp}\n\n")
        sb.append("📊 ПОКАЗНИКИ:\n")
        sb.append("• Теплова енергія: ${item.energyTotal} ${item.energyUnit}\n")
        if (item.t1 > 0.0 || item.t2 > 0.0) {
            sb.append("• Температури: T1=${item.t1}°C, T2=${item.t2}°C (ΔT=${item.dt}°C)\n")
        }
        if (item.m1Total > 0.0) {
            sb.append("• Маса M1: ${item.m1Total} т\n")
        }
        if (item.archiveCount > 0) {
            sb.append("• Добовий архів: ${item.archiveCount} діб у базі\n")
        }
        sb.append("• Статус на сервері: ${if (item.isSynced) "🟢 Синхронізовано з сервером ✓" else "🔴 Не скинуто (очікує передачі)"}\n")
        sb.append("\n${syncClient.operatorName} • Енергосервіс")
        return sb.toString()
    }

    fun getArchiveForReading(readingId: Long): List<DailyArchiveRecord> = dbHelper.getArchiveForReading(readingId)
    fun getLatestArchive(): List<DailyArchiveRecord> = dbHelper.getLatestArchive()

    // Copies the archive records to the clipboard as semicolon-separated text and shows a confirmation toast.
    fun copyArchiveToClipboard(records: List<DailyArchiveRecord>, title: String) {
        // The hourly layout is chosen when any record is marked HOURLY or has a time after a space
        // in its date, so a single such record switches the header for the whole table.
        val isHourly = records.any { it.recordType == "HOURLY" || it.date.contains(" ") }
        val sb = StringBuilder()
        
        if (isHourly) {
            sb.append("Дата та час;Тепло за годину (Гкал);Тепло разом (Гкал);Маса М1 (т);Т1 (°C);Т2 (°C);ΔТ (°C);Т роб (год)\n")
        } else {
            sb.append("Дата;Тепло за добу (Гкал);Тепло разом (Гкал);Маса М1 (т);Т1 (°C);Т2 (°C);ΔТ (°C);Т роб (год)\n")
        }
        
        records.forEach {
            // Hours worked are formatted with String.format in the device locale, so the decimal
            // separator may be a comma while the other numbers print with a dot.
            sb.append("${it.date};${it.energyDay};${it.energyTotal};${it.m1Total};${it.t1};${it.t2};${it.dt};${String.format("%.1f", it.hoursWork)}\n")
        }
        
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Архів: $title", sb.toString())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(getApplication(), "Таблицю (${if (isHourly) "погодинну" else "добову"}) скопійовано (CSV)!", Toast.LENGTH_SHORT).show()
    }

    fun syncData() = syncNow()

    fun dismissUpdateDialog() = setShowUpdateDialog(false)

    /**
     * Reads with the set archive type; the depth is in hours for the hourly archive and in days
     * otherwise.
     */
    fun startReading() {
        val s = _uiState.value
        readMeter(s.archiveType, if (s.archiveType == ArchiveType.HOURLY) s.archiveHours else s.archiveDays)
    }

    // Every readout carries the archive of the set type and depth, so the archive button runs the
    // same readout.
    fun readArchive() = startReading()

    /**
     * The server panel's buttons: a full calendar year (366 days) or the recommended depth, which
     * falls back to the set depth. The saved depth setting is left as it is.
     */
    fun runArchive(fullYear: Boolean = false) {
        // For example, a recommendedDays of 9 reads 9 days; with no server recommendation yet, the
        // set depth, such as 30, is used.
        readMeter(ArchiveType.DAILY, if (fullYear) 366 else _uiState.value.recommendedDays ?: _uiState.value.archiveDays)
    }

    /**
     * One readout with the saved port config: the family comes from the selected building (mapped
     * as the GPS confirmation maps it), otherwise from the family chips. A successful result is
     * saved with the session log as its raw log; every session log also goes to a file.
     */
    private fun readMeter(archiveType: ArchiveType, archiveDepth: Int) {
        // While this isReading flag is set, a second readout, a probe and the optical test are all
        // turned away.
        if (_uiState.value.isReading) return
        if (!usbManager.isDeviceConnected()) {
            setError("USB-оптоголовка або кабель не підключені до телефону!")
            return
        }
        // As in testOpticalHead, the readout does not wait for the permission; ЗЧИТАТИ is pressed
        // again once it is granted.
        if (!usbManager.hasUsbPermission()) {
            checkAndRequestUsbPermission()
            _uiState.value = _uiState.value.copy(statusText = "Надайте дозвіл у спливаючому вікні Android!")
            return
        }
        // Settings are captured before the coroutine starts, so changing the port, building or
        // family during the readout does not affect this session.
        val state = _uiState.value
        val building = state.selectedBuilding
        val family = building?.let { meterFamilyOf(it) } ?: state.selectedMeterFamily
        val meterSerial = building?.serialNumber ?: ""
        // Collects every line reported by onLog. It is shown live as rawInput, written to the
        // session file, and stored as the raw log of a successful readout.
        val sessionLog = StringBuilder()
        viewModelScope.launch {
            // Clears the previous result and live stream, so the screen shows only this session.
            _uiState.value = _uiState.value.copy(
                isReading = true,
                lastResult = null,
                lastReadingId = null,
                readingPhase = "",
                currentStreamItem = null,
                liveStreamRecords = emptyList(),
                rawInput = "",
                statusText = "⏳ Зчитування лічильника (${family.title})..."
            )
            addLog("▶ Зчитування: ${family.title}, ${archiveType.title} архів: $archiveDepth, ${state.serialConfig.getSummary()}")
            val result = try {
                usbManager.performReadout(
                    state.serialConfig, family, meterSerial, archiveType, archiveDepth,
                    onLog = { msg ->
                        sessionLog.append(msg).append('\n')
                        addLog(msg)
                        _uiState.value = _uiState.value.copy(rawInput = sessionLog.toString())
                    },
                    onStreamItem = { item ->
                        _uiState.value = _uiState.value.copy(
                            currentStreamItem = item,
                            liveStreamRecords = _uiState.value.liveStreamRecords + item
                        )
                    },
                    onPhaseChange = { phase ->
                        _uiState.value = _uiState.value.copy(readingPhase = phase)
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ReadoutResult(false, errorMessage = e.localizedMessage ?: "Помилка зв'язку з лічильником")
            }
            val rawLog = sessionLog.toString()
            // The file is named by the serial the meter reported, or by the selected building's
            // serial when the meter reported none.
            saveSessionLogToFile(result.serialNumber.ifEmpty { meterSerial }, result.success, rawLog)
            _uiState.value = _uiState.value.copy(isReading = false, lastResult = result)
            if (result.success) {
                val address = building?.address ?: result.address
                // The returned id is stored before refreshHistory, which looks up that row to set
                // lastReadingIsSynced. It is also passed to triggerAutoSync so that only this
                // reading is sent.
                val readingId = dbHelper.saveReadout(result, address, rawLog)
                _uiState.value = _uiState.value.copy(
                    lastReadingId = readingId,
                    statusText = "✓ Зчитано: ${result.model} (№ ${result.serialNumber})"
                )
                addLog("✓ Зчитано та збережено: ${result.model} (№ ${result.serialNumber}), записів архіву: ${result.archiveRecords.size}")
                playSuccessSignal()
                refreshHistory()
                triggerAutoSync(result.serialNumber, address, readingId)
            } else {
                setError(result.errorMessage ?: "Лічильник не відповів")
            }
        }
    }

    /**
     * The status is refreshed first and the permission requested second, so a newly attached
     * device both shows up and gets asked.
     */
    fun checkUsbConnection() {
        refreshUsbStatus()
        checkAndRequestUsbPermission()
    }

    // The refresh button also serves as a reconnect: the same status check and permission request.
    fun connect() = checkUsbConnection()

    /**
     * USB state is refreshed before the dialog opens, so an auto preset already matches the
     * attached hardware when the dialog shows it.
     */
    fun onModeSettingsClicked(showModeSelectorDialog: MutableState<Boolean>) {
        checkUsbConnection()
        showModeSelectorDialog.value = true
    }

    fun setSerialMode(config: SerialConfig) = updateSerialConfig(config)

    fun setCableMode(isCable: Boolean) = updateSerialConfig(if (isCable) SerialConfig.AUTO_CABLE else SerialConfig.AUTO_OPTICAL)

    /**
     * Turning manual on keeps the current fields and sets the manual flag. Turning it off stores
     * AUTO, which at the next start loads as the cable preset only if its protocol string is
     * AUTO_CABLE, and as optical otherwise.
     */
    fun setManualConfigEnabled(enabled: Boolean) =
        updateSerialConfig(if (enabled) _uiState.value.serialConfig.copy(useManualConfig = true) else SerialConfig.AUTO)

    /**
     * As SaveSerialConfigAction: manual keeps every field given, auto replaces them all with AUTO.
     */
    fun applyPortSettings(isManual: Boolean, protocol: String, baud: Int, dataBits: Int, stopBits: Int, parity: Int, dtr: Boolean, rts: Boolean, iecAddr: String) {
        updateSerialConfig(
            if (isManual) {
                SerialConfig(
                    useManualConfig = true, protocol = protocol, baudRate = baud, dataBits = dataBits,
                    stopBits = stopBits, parity = parity, dtr = dtr, rts = rts, iecAddress = iecAddr
                )
            } else SerialConfig.AUTO
        )
    }

    /**
     * The server is set first, which starts its catalog reload; auto sync and the operator name
     * only change settings in syncClient.
     */
    fun saveSettings(serverUrl: String, autoSync: Boolean, operatorName: String) {
        setServerUrl(serverUrl)
        setAutoSyncEnabled(autoSync)
        setOperatorName(operatorName)
    }

    // The address dialog belongs to the screen; declining the GPS suggestion hides the prompt, so
    // another building is chosen from the address card.
    fun showAddressDialog() = dismissGpsPrompt()

    fun toggleRawBytes() {
        _uiState.value = _uiState.value.copy(showRawBytes = !_uiState.value.showRawBytes)
    }

    /**
     * The log text of copyLogsToClipboard (oldest first) handed to the share sheet; started from the
     * Application, so it needs a new task.
     */
    fun exportLogs() {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, _uiState.value.logs.reversed().joinToString("\n"))
                putExtra(Intent.EXTRA_SUBJECT, "Журнал діагностики")
                type = "text/plain"
            }
            val chooser = Intent.createChooser(send, "Надіслати журнал").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            getApplication<Application>().startActivity(chooser)
        } catch (e: Exception) {
            addLog("Помилка експорту журналу: ${e.message}")
        }
    }

    /**
     * Wraps the records and the title in new Compose states and runs a ShareArchiveAction with
     * them at once.
     */
    fun exportArchive(context: Context, title: String, records: List<DailyArchiveRecord>) =
        ShareArchiveAction(context, mutableStateOf(records), mutableStateOf(title))()

    /**
     * Writes the shown archive with its title as JSON next to the readout logs
     * (archive_snapshots), named by the time; best effort, like saveSessionLogToFile.
     */
    fun saveArchiveSnapshot(title: String, records: List<DailyArchiveRecord>) {
        try {
            val app = getApplication<Application>()
            val dir = File(app.getExternalFilesDir(null), "archive_snapshots")
            // mkdirs on a directory that already exists just returns false, so no existence check
            // is needed.
            dir.mkdirs()
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "archive_$timestamp.json")
            // Serialised with syncClient's Gson as an object holding the title and the records.
            // The file name has one-second resolution, so two saves within the same second write
            // the same file.
            file.writeText(syncClient.gson.toJson(mapOf("title" to title, "records" to records)))
            addLog("💾 Архів збережено: ${file.name} (${records.size} записів)")
            Toast.makeText(app, "💾 Архів збережено: ${file.name}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            addLog("Помилка збереження архіву: ${e.message}")
        }
    }
}
