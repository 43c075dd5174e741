/*
 * Holds one immutable snapshot of everything the heat-meter screens show: USB link, chosen
 * building and meter family, GPS lookup, readout progress and result, sync and history, logs, app
 * update, login, and server versus local record statistics. Every field has a default, so
 * UiState() alone is a valid idle state: disconnected, not reading, daily archive of 30 days or 48
 * hours, automatic serial settings and all meter families. Being a data class, it is changed
 * through copy with named fields, which leaves the earlier instance untouched.
 */
package ua.jalvevex.heatmeters.ui

import kotlin.Pair
import ua.jalvevex.heatmeters.data.BuildingInfo
import ua.jalvevex.heatmeters.data.db.HistoryItem
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.LiveStreamItem
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.updater.UpdateInfo
import ua.jalvevex.heatmeters.usb.SerialConfig

/**
 * Equality is generated over every constructor property, with lists compared by content, so two
 * states holding identical values are equal and a copy that changes nothing equals its source.
 * Progress flags such as isReading, isSyncing, isCheckingUpdate and isLoggingIn are independent
 * Booleans with no check tying them together, so code that copies the state must keep them
 * consistent itself. The optional counts and dates default to null rather than zero, which keeps
 * "no value" apart from a real zero.
 */
data class UiState(
    val isUsbConnected: Boolean = false,
    val usbDeviceName: String? = null,
    val selectedBuilding: BuildingInfo? = null,
    val selectedMeterFamily: MeterFamily = MeterFamily.ALL,
    val gpsLocation: Pair<Double, Double>? = null,
    val gpsNearestBuilding: Pair<BuildingInfo, Int>? = null,
    val showGpsPrompt: Boolean = false,
    val isGpsLocating: Boolean = false,
    val readingPhase: String = "",
    val currentStreamItem: LiveStreamItem? = null,
    val liveStreamRecords: List<LiveStreamItem> = emptyList(),
    val serialConfig: SerialConfig = SerialConfig.AUTO,
    val archiveType: ArchiveType = ArchiveType.DAILY,
    val archiveDays: Int = 30,
    val archiveHours: Int = 48,
    val isReading: Boolean = false,
    val readProgress: String? = null,
    val cableTestInProgress: Boolean = false,
    val cableTestSuccess: Boolean = false,
    val showRawBytes: Boolean = false,
    val rawInput: String = "",
    val lastResult: ReadoutResult? = null,
    val lastReadingId: Long? = null,
    val lastReadingIsSynced: Boolean = false,
    val statusText: String = "Готовий до зчитування",
    val unsyncedCount: Int = 0,
    val isSyncing: Boolean = false,
    val syncingItemId: Long? = null,
    val syncMessage: String? = null,

    // Server state/History
    val history: List<HistoryItem> = emptyList(),
    val serverUrl: String = "",

    // Logs
    val logs: List<String> = emptyList(),

    // Update state
    val availableUpdate: UpdateInfo? = null,
    val showUpdateDialog: Boolean = false,
    val isCheckingUpdate: Boolean = false,
    val isDownloadingUpdate: Boolean = false,
    val downloadProgress: Float = 0.0f,
    val updateAssetUrl: String? = null,
    val appUpdateError: String? = null,
    val appVersionName: String = "3.5",
    val appVersionCode: Int = 25,

    // Authentication state
    val isLoggedIn: Boolean = false,
    val loggedInUsername: String = "operator",
    val loggedInFullName: String = "Оператор (Польовий інженер)",
    val lastLoginTime: String = "",
    val deviceModelString: String = "",
    val isLoggingIn: Boolean = false,
    val loginError: String? = null,

    // Server status
    val serverLastDate: String? = null,
    val serverRecordsCount: Int? = null,
    val serverDaysMissing: Int? = null,
    val recommendedDays: Int? = null,
    val isCheckingServerStatus: Boolean = false,

    // Local database statistics of the selected building
    val localLastRecordDate: String? = null,
    val localRecordsCount: Int? = null,
    val localMissingDays: Int? = null,
    val localRecommendedDays: Int? = null,
    val isLocalDatabaseActive: Boolean = false
)
