/*
 * Pings a sync server with a GET to /api/ping on the IO dispatcher and returns a Result holding a
 * user-facing message. Any thrown exception, including one from a malformed or empty URL, becomes
 * a failure instead of propagating.
 */
package ua.jalvevex.heatmeters.sync

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun SyncClient.testServerConnection(targetUrl: String?): Result<String> = withContext(Dispatchers.IO) {
    try {
        var url = (targetUrl ?: serverUrl).trim().trimEnd('/')
        if (url.isNotEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://$url"
        }
        val testClient = httpClient.newBuilder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
        val req = Request.Builder().url("$url/api/ping").get().build()
        val resp = testClient.newCall(req).execute()
        if (resp.isSuccessful) {
            val body = resp.body?.string() ?: ""
            // Either marker in the body gives the fixed label; otherwise the HTTP code is shown.
            val serverName = if (body.contains("HeatMeterSyncServer") || body.contains("ok")) "Multical HUD Online" else "HTTP ${resp.code}"
            Result.success("Зв'язок є! Сервер: $serverName")
        } else {
            resp.close()
            Result.failure(Exception("Помилка сервера HTTP ${resp.code}: ${resp.message}"))
        }
    } catch (e: Exception) {
        val msg = e.localizedMessage ?: e.message ?: "Помилка зв'язку"
        Result.failure(Exception(msg))
    }
}
