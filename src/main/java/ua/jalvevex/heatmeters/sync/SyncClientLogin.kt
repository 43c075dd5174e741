/*
 * Signs in at the server's login endpoint and saves the resulting session in shared preferences.
 * The request runs on the IO dispatcher and posts the trimmed credentials as JSON, with device
 * model and OS headers. On a successful reply that carries a token, it stores the login flag,
 * token, username, password, display name, timestamp, device info and any API key. Exceptions
 * thrown inside the block come back as a failed Result instead of propagating.
 */
package ua.jalvevex.heatmeters.sync

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SyncClient.login(username: String, password: String, targetUrl: String?): Result<AuthResponse> = withContext(Dispatchers.IO) {
    try {
        var baseUrl = (targetUrl ?: serverUrl).trim().trimEnd('/')
        if (baseUrl.isNotEmpty() && !baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "http://$baseUrl"
        }
        val modelName = deviceModelString
        val osName = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val credentials = mapOf("username" to username.trim(), "password" to password.trim())
        val jsonBody = gson.toJson(credentials)
        val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl/api/auth/login")
            .header("X-Device-Model", modelName)
            .header("X-Device-OS", osName)
            .post(requestBody)
            .build()
        val response = httpClient.newCall(request).execute()
        // The body is read once here and reused by both the success and the error branch.
        val responseBodyStr = response.body?.string() ?: ""
        if (response.isSuccessful) {
            val authResponse = gson.fromJson(responseBodyStr, AuthResponse::class.java)
            // A 2xx status is not enough: the reply must also flag success and include a token.
            if (authResponse.success && authResponse.token != null) {
                val timeStamp = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
                val editor = context.getSharedPreferences("heat_meter_prefs", Context.MODE_PRIVATE).edit()
                editor.putBoolean("pref_auth_logged_in", true)
                editor.putString("pref_auth_token", authResponse.token)
                // User fields from the server take priority; the typed username and a fixed
                // operator label are fallbacks.
                editor.putString("pref_auth_username", authResponse.user?.username ?: username.trim())
                editor.putString("pref_auth_password", password.trim())
                editor.putString("pref_auth_full_name", authResponse.user?.full_name ?: "Оператор (Польовий інженер)")
                // The same name also becomes the operator name that sendPayloads sends when not
                // logged in.
                editor.putString("pref_sync_operator_name", authResponse.user?.full_name ?: "Оператор (Польовий інженер)")
                editor.putString("pref_last_login_time", timeStamp)
                editor.putString("pref_auth_device_info", "$modelName ($osName)")
                // An API key saved earlier is kept when the reply has none.
                if (!authResponse.api_key.isNullOrEmpty()) {
                    editor.putString("pref_sync_api_key", authResponse.api_key)
                }
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so a token read right after login in this process sees the new value.
                editor.apply()
                Result.success(authResponse)
            } else {
                Result.failure(Exception(authResponse.detail ?: "Не вдалося отримати токен"))
            }
        } else {
            // Error bodies are expected to be JSON with a detail field; bodies that are not JSON,
            // or lack that field, fall back to a message with the HTTP code.
            val errDetail = try {
                val errMap = gson.fromJson(responseBodyStr, Map::class.java)
                errMap["detail"]?.toString() ?: "Помилка входу (HTTP ${response.code})"
            } catch (e: Exception) {
                "Помилка входу (HTTP ${response.code})"
            }
            Result.failure(Exception(errDetail))
        }
    } catch (e: Exception) {
        Result.failure(Exception(e.localizedMessage ?: e.message ?: "Помилка зв'язку"))
    }
}
