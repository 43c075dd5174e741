/*
 * Uploads unsynced meter readings to the server's sync endpoint and marks them synced only when
 * the server confirms every one. The payloads are sent as one JSON array with device, operator,
 * API-key and bearer-token headers. On a 401 while logged in, it logs in again with the stored
 * username and password and retries once. Connection failures on the first attempt are thrown as
 * exceptions with a readable message. HTTP and confirmation failures return a failed Result and
 * leave the rows unsynced.
 */
package ua.jalvevex.heatmeters.sync

import android.content.Context
import android.os.Build
import com.google.gson.JsonParser
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ua.jalvevex.heatmeters.data.db.UnsyncedPayload

suspend fun SyncClient.sendPayloads(payloads: List<UnsyncedPayload>): Result<SyncResponse> = withContext(Dispatchers.IO) {
    // An empty batch returns success without any network call.
    if (payloads.isEmpty()) {
        return@withContext Result.success(SyncResponse(success = true, count = 0, message = "Немає записів для відправки"))
    }

    // Захоплюємо значення serverUrl безпосередньо в локальну стабільну змінну
    val hostUrl = serverUrl
    // Rows with sourceEvidence are rebuilt as maps so the stored JSON string is embedded as a
    // nested JSON tree rather than an escaped string; other rows are serialised as they are.
    val jsonPayloads = payloads.map { item ->
        if (item.sourceEvidence != null) {
            mapOf(
                "id" to item.id,
                "timestamp" to item.timestamp,
                "meterSerial" to item.meterSerial,
                "meterModel" to item.meterModel,
                "address" to item.address,
                "rawLog" to item.rawLog,
                "sourceEvidence" to JsonParser.parseString(item.sourceEvidence)
            )
        } else {
            item
        }
    }
    val jsonBody = gson.toJson(jsonPayloads)
    val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
    val prefs = context.getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE)
    // When logged in, the account's full name is the operator; otherwise the saved operator name
    // is used, defaulting to empty.
    val activeOperator = if (isLoggedIn()) loggedInFullName else prefs.getString("pref_sync_operator_name", "") ?: ""
    val modelName = deviceModelString
    val osName = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    // The key and token are read from preferences on every build rather than captured once, so the
    // retry after re-login uses the new token.
    fun buildRequest(urlStr: String): Request {
        val activeApiKey = prefs.getString("pref_sync_api_key", "") ?: ""
        val activeToken = prefs.getString("pref_auth_token", "") ?: ""
        return Request.Builder()
            .url(urlStr)
            .header("X-Device-Model", modelName)
            .header("X-Device-OS", osName)
            .apply {
                if (activeOperator.isNotEmpty()) {
                    try {
                        // The value is URL-encoded because OkHttp rejects non-ASCII header values
                        // such as Cyrillic names; if encoding fails, the header is simply left
                        // out.
                        header("X-Operator", URLEncoder.encode(activeOperator, "UTF-8"))
                    } catch (e: Exception) { }
                }
                if (activeApiKey.isNotEmpty()) header("X-API-Key", activeApiKey)
                if (activeToken.isNotEmpty()) header("Authorization", "Bearer $activeToken")
            }
            .post(requestBody)
            .build()
    }

    fun buildUrl(base: String): String {
        val parts = base.split("?", limit = 2)
        val cleanBase = parts[0].trim().trimEnd('/')
        val existingQuery = if (parts.size > 1) "?" + parts[1] else ""
        return "$cleanBase/api/sync$existingQuery"
    }

    // Only the first attempt's network errors are mapped here, and they escape this function as
    // exceptions rather than becoming a Result.
    val response = try {
        val request = buildRequest(buildUrl(hostUrl))
        httpClient.newCall(request).execute()
    } catch (e: Exception) {
        val rawMsg = e.localizedMessage ?: e.message ?: ""
        // Typical connect, timeout and routing failures are recognised by substring and reported
        // with the server address; anything else keeps the raw text.
        val friendlyMsg =
            if (rawMsg.contains("Failed to connect") || rawMsg.contains("timed out") || rawMsg.contains("No route")) {
                "Немає зв'язку з веб-сервером ($hostUrl). Перевірте інтернет на телефоні або стан хмари."
            } else {
                "Помилка зв'язку з веб-сервером: $rawMsg"
            }
        throw Exception(friendlyMsg)
    }

    // Обробка автоматичного оновлення токена при HTTP 401
    val finalResponse = if (response.code == 401 && isLoggedIn()) {
        // The first response is closed before the retry so its connection is released.
        response.close()
        val savedUsername = prefs.getString("pref_auth_username", "") ?: ""
        val savedPassword = prefs.getString("pref_auth_password", "") ?: ""
        // Passing hostUrl keeps the re-login on the same server as the upload; a successful login
        // stores the fresh token.
        val loginResult = login(savedUsername, savedPassword, hostUrl)
        if (loginResult.isSuccess) {
            val retryRequest = buildRequest(buildUrl(hostUrl))
            httpClient.newCall(retryRequest).execute()
        } else {
            // If re-login fails, the original 401 response goes on to the error branch.
            response
        }
    } else {
        response
    }

    if (finalResponse.isSuccessful) {
        // use closes the response once its body has been read.
        val responseStr = finalResponse.use { it.body?.string() } ?: ""
        // A parse error, a null result or a rejected check all end in failure without marking any
        // rows; for example, 5 payloads with a reported count of 4 fail.
        val syncResponse = try {
            val parsed = gson.fromJson(responseStr, SyncResponse::class.java)
            // Жорсткий контроль атомарності: успіх ТІЛЬКИ при повному збігу кількості записів
            require(parsed != null && parsed.success && parsed.count == payloads.size && parsed.overlap_status != "PARTIAL_MISMATCH")
            parsed
        } catch (e: Exception) {
            return@withContext Result.failure(Exception("Сервер не підтвердив збереження всіх записів. Дані залишено на телефоні для повторного надсилання."))
        }

        // Тепер безпечно помічаємо записи як синхронізовані
        val ids = payloads.map { it.id }
        // Rows are marked by id only after full confirmation, so a failed batch is resent whole on
        // the next attempt.
        dbHelper.markAsSynced(ids)
        Result.success(syncResponse)
    } else {
        val errStr = try {
            // An error body that is missing or not a JSON object falls back to the generic
            // message.
            val parsed = JsonParser.parseString(finalResponse.body?.string() ?: "{}").asJsonObject
            parsed.get("detail")?.asString ?: "Сервер не підтвердив прийом"
        } catch (e: Exception) {
            "Сервер не підтвердив прийом"
        }
        finalResponse.close()
        Result.failure(Exception("Помилка сервера HTTP ${finalResponse.code}: $errStr"))
    }
}
