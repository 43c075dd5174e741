package ua.jalvevex.heatmeters.sync

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import ua.jalvevex.heatmeters.data.BuildingInfo
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.data.db.UnsyncedPayload

/**
 * Settings live in SharedPreferences "heat_meter_prefs" under the keys the extension functions
 * (login, sendPayloads, testServerConnection) already use. The property forms (serverUrl,
 * unsyncedCount, ...) read the same values as their get...() functions; their JVM getters are
 * renamed so both forms can exist.
 */
class SyncClient(context: Context) {

    companion object {
        const val PREFS = "heat_meter_prefs"
        const val KEY_SERVER_URL = "pref_sync_server_url"
        const val KEY_AUTO_SYNC = "pref_sync_auto_enabled"
        const val DEFAULT_SERVER_URL = "http://203.0.113.10"
        const val DEFAULT_FULL_NAME = "Оператор (Польовий інженер)"
    }

    /**
     * Application context, so a long-lived client holds no Activity.
     */
    val context: Context = context.applicationContext
    val gson = Gson()
    /**
     * Every request uses this client. autoDiscoverServer derives a copy from it with much shorter
     * timeouts.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    val dbHelper = MeterDbHelper(this.context)

    /**
     * Looked up on each access rather than held in a field.
     */
    private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @get:JvmName("serverUrlValue") val serverUrl: String get() = getServerUrl()
    @get:JvmName("unsyncedCountValue") val unsyncedCount: Int get() = getUnsyncedCount()
    @get:JvmName("operatorNameValue") val operatorName: String get() = getOperatorName()
    @get:JvmName("deviceModelStringValue") val deviceModelString: String get() = getDeviceModelString()
    @get:JvmName("loggedInFullNameValue") val loggedInFullName: String get() = getLoggedInFullName()

    /** Always carries a scheme: sendPayloads appends /api/sync to it as it is. */
    fun getServerUrl(): String = prefs.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_URL

    /** " host:8000/ " is stored as "http://host:8000"; a "?query" is kept; blank restores the default. */
    fun setServerUrl(url: String) {
        var value = url.trim()
        // A scheme is added only to non-empty input. Blank input stays empty and is replaced by
        // the default below.
        if (value.isNotEmpty() && !value.startsWith("http://") && !value.startsWith("https://")) value = "http://$value"
        val parts = value.split("?", limit = 2)
        value = parts[0].trimEnd('/') + if (parts.size > 1) "?" + parts[1] else ""
        prefs.edit().putString(KEY_SERVER_URL, value.ifEmpty { DEFAULT_SERVER_URL }).apply()
    }

    fun getUnsyncedCount(): Int = dbHelper.getUnsyncedCount()

    fun isLoggedIn(): Boolean = prefs.getBoolean("pref_auth_logged_in", false)

    fun getLoggedInUsername(): String = prefs.getString("pref_auth_username", "") ?: ""

    fun getLoggedInFullName(): String = prefs.getString("pref_auth_full_name", null) ?: DEFAULT_FULL_NAME

    fun getLastLoginTime(): String = prefs.getString("pref_last_login_time", "") ?: ""

    /** Goes into the X-Device-Model header, which OkHttp accepts only in printable ASCII. */
    fun getDeviceModelString(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".filter { it in ' '..'~' }.trim().ifEmpty { "Android" }

    fun getOperatorName(): String = prefs.getString("pref_sync_operator_name", "") ?: ""

    fun setOperatorName(name: String) {
        prefs.edit().putString("pref_sync_operator_name", name.trim()).apply()
    }

    fun isAutoSyncEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_SYNC, true)

    fun setAutoSyncEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SYNC, enabled).apply()
    }

    /** The token and the stored password go; the username, full name and api key stay. */
    fun logout() {
        prefs.edit().putBoolean("pref_auth_logged_in", false).remove("pref_auth_token").remove("pref_auth_password").apply()
    }

    suspend fun login(username: String, password: String): Result<AuthResponse> = login(username, password, null)

    suspend fun syncAll(): Result<SyncResponse> = send { dbHelper.getUnsyncedReadings() }

    /** Sends the reading whether or not it is already synced, so a journal entry can be re-sent. */
    suspend fun syncSingle(readingId: Long): Result<SyncResponse> =
        send { dbHelper.getSingleReadingPayload(readingId)?.let { listOf(it) } }

    /** sendPayloads throws on network errors and an unreadable evidence file throws on load: both become a failure. */
    private suspend fun send(load: () -> List<UnsyncedPayload>?): Result<SyncResponse> = try {
        // Loading reads the database, so it runs on the IO dispatcher.
        val payloads = withContext(Dispatchers.IO) { load() }
        // Null comes only from syncSingle when no reading has that id. An empty list from syncAll
        // still goes to sendPayloads.
        if (payloads == null) Result.failure(Exception("Запис не знайдено в базі")) else sendPayloads(payloads)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not reported as a failed Result.
        throw e
    } catch (e: Exception) {
        // Only the message is kept; the original exception type and cause are dropped.
        Result.failure(Exception(e.localizedMessage ?: e.message ?: "Помилка зв'язку"))
    }

    /** GET <serverUrl>/api/<segments> with the stored credentials; the body, or an exception for a non-2xx answer. */
    private suspend fun getJson(vararg segments: String): String = withContext(Dispatchers.IO) {
        // toHttpUrl throws for a stored URL it cannot parse, and that becomes the caller's
        // failure. addPathSegment encodes each segment, so a '/' inside a serial stays within one
        // segment.
        val url = serverUrl.toHttpUrl().newBuilder().addPathSegment("api").apply { segments.forEach { addPathSegment(it) } }.build()
        val token = prefs.getString("pref_auth_token", "") ?: ""
        val apiKey = prefs.getString("pref_sync_api_key", "") ?: ""
        val request = Request.Builder().url(url).header("X-Device-Model", deviceModelString)
            .apply {
                // Each header is sent only when its stored value is non-empty.
                if (apiKey.isNotEmpty()) header("X-API-Key", apiKey)
                if (token.isNotEmpty()) header("Authorization", "Bearer $token")
            }
            .get().build()
        // use closes the response on every path, including the throw for a non-2xx status.
        httpClient.newCall(request).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw Exception("Помилка сервера HTTP ${resp.code}")
            body
        }
    }

    /** GET /api/catalog: a JSON array of objects keyed like BuildingInfo; Gson gives every number as a Double. */
    suspend fun fetchCatalog(): Result<List<BuildingInfo>> = try {
        val items: List<Map<String, Any>> = gson.fromJson(getJson("catalog"), CatalogItemType().type)
        // An item without serialNumber is skipped rather than failing the whole catalog.
        // recordsCount is truncated by toInt, and a non-numeric value gives 0.
        Result.success(items.mapNotNull { m ->
            val serial = m["serialNumber"]?.toString() ?: return@mapNotNull null
            BuildingInfo(
                serialNumber = serial,
                address = m["address"]?.toString() ?: "",
                meterType = m["meterType"]?.toString() ?: "",
                protocol = m["protocol"]?.toString() ?: "",
                supplier = m["supplier"]?.toString() ?: "",
                lastRecordDate = m["lastRecordDate"]?.toString(),
                recordsCount = (m["recordsCount"] as? Number)?.toInt() ?: 0,
                lastEnergyTotal = (m["lastEnergyTotal"] as? Number)?.toDouble(),
                latitude = (m["latitude"] as? Number)?.toDouble(),
                longitude = (m["longitude"] as? Number)?.toDouble(),
                certNum = m["certNum"]?.toString()
            )
        })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** GET /api/meters/<serial>/status: a JSON object keyed like MeterServerStatus. */
    suspend fun fetchMeterStatus(serial: String): Result<MeterServerStatus> = try {
        // The serial is trimmed both in the path and in the fallback meterId. recommendedDays
        // defaults to 360 when absent.
        val m: Map<String, Any> = gson.fromJson(getJson("meters", serial.trim(), "status"), MeterStatusItemType().type)
        Result.success(MeterServerStatus(
            meterId = m["meterId"]?.toString() ?: serial.trim(),
            address = m["address"]?.toString() ?: "",
            meterType = m["meterType"]?.toString() ?: "",
            lastDate = m["lastDate"]?.toString(),
            recordsCount = (m["recordsCount"] as? Number)?.toInt() ?: 0,
            lastEnergy = (m["lastEnergy"] as? Number)?.toDouble(),
            daysMissing = (m["daysMissing"] as? Number)?.toInt(),
            recommendedDays = (m["recommendedDays"] as? Number)?.toInt() ?: 360,
            serverDate = m["serverDate"]?.toString() ?: ""
        ))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Probes GET /api/ping on ports 8000 and 80 of every host in the phone's own IPv4 /24 and
     * stores the first server that names itself HeatMeterSyncServer. Null when there is no
     * site-local address or no answer.
     */
    suspend fun autoDiscoverServer(): String? = withContext(Dispatchers.IO) {
        // The first site-local IPv4 address (10/8, 172.16/12, 192.168/16) on an up, non-loopback
        // interface picks the subnet.
        val own = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress } ?: return@withContext null
        // Drops the last octet: a.b.c.d gives a.b.c, and hosts 1..254 are appended to it.
        val prefix = own.hostAddress?.substringBeforeLast('.') ?: return@withContext null
        // Short timeouts keep a probe to a silent host to about a second.
        val probe = httpClient.newBuilder().connectTimeout(300, TimeUnit.MILLISECONDS).readTimeout(700, TimeUnit.MILLISECONDS).build()
        // 254 hosts × 2 ports = 508 candidates, with port 8000 before 80 for each host.
        val candidates = (1..254).flatMap { host -> listOf(8000, 80).map { port -> "http://$prefix.$host:$port" } }
        // Batches of 32 are probed in parallel on IO threads, and each batch waits for its slowest
        // probe. Scanning stops after the first batch with a hit. Within that batch the earliest
        // candidate in list order wins, not the first to answer.
        val found = candidates.chunked(32).firstNotNullOfOrNull { chunk ->
            chunk.map { url ->
                async {
                    try {
                        probe.newCall(Request.Builder().url("$url/api/ping").build()).execute().use { resp ->
                            if (resp.isSuccessful && (resp.body?.string() ?: "").contains("HeatMeterSyncServer")) url else null
                        }
                    } catch (e: Exception) {
                        // Refused, timed-out or failing hosts count as no server.
                        null
                    }
                }
            }.awaitAll().firstOrNull { it != null }
        }
        found?.also { setServerUrl(it) }
    }
}
