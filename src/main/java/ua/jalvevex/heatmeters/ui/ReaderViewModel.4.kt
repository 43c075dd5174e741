package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import ua.jalvevex.heatmeters.sync.SyncClient

class ReaderViewModel(application: Application) : AndroidViewModel(application) {

    private val syncClient = SyncClient(application)

    private val _uiState = MutableStateFlow(UiState())

    fun login(username: String, password: String, onResult: (Boolean, String) -> Unit) {
        // Single-flight guard: a second tap while a login runs is dropped, not queued. The flag is
        // set inside the coroutine, so two calls made before the coroutine starts can both pass.
        if (_uiState.value.isLoggingIn) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingIn = true, loginError = null)
            val deviceModel = syncClient.getDeviceModelString()
            addLog("Авторизація оператора $username з пристрою $deviceModel...")
            val result = syncClient.login(username, password)
            // Cleared before branching so both success and failure leave the guard open for
            // another attempt.
            _uiState.value = _uiState.value.copy(isLoggingIn = false)
            if (result.isSuccess) {
                val authResp = result.getOrThrow()
                playSuccessSignal()
                // Server-supplied user fields win; otherwise fall back to the locally stored full
                // name and the trimmed typed username.
                val fullName = authResp.user?.full_name ?: syncClient.getLoggedInFullName()
                val loginName = authResp.user?.username ?: username.trim()
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = true,
                    loggedInUsername = loginName,
                    loggedInFullName = fullName,
                    lastLoginTime = syncClient.getLastLoginTime(),
                    loginDeviceModel = syncClient.getDeviceModelString(),
                    loginError = null
                )
                addLog("✓ Успішний вхід! Оператор: $fullName. Пристрій '$deviceModel' зареєстровано в хмарі.")
                Toast.makeText(getApplication(), "✓ Пристрій зареєстровано за $fullName", Toast.LENGTH_SHORT).show()
                // Завантажуємо каталог одразу після входу
                loadCatalogFromServer()
                onResult(true, "Успішний вхід")
            }
            if (result.isFailure) {
                playErrorSignal()
                // A failure with no exception message still yields text for the state, log, toast
                // and callback.
                val error = result.exceptionOrNull()?.localizedMessage ?: "Помилка входу"
                _uiState.value = _uiState.value.copy(loginError = error)
                addLog("❌ Помилка входу: $error")
                Toast.makeText(getApplication(), "❌ Помилка: $error", Toast.LENGTH_LONG).show()
                onResult(false, error)
            }
        }
    }

    fun logout() {
        // Only isLoggedIn and loginError are reset; the stored username, full name and login time
        // stay in the state until refreshAuthState runs.
        syncClient.logout()
        _uiState.value = _uiState.value.copy(
            isLoggedIn = false,
            loginError = null
        )
        addLog("Користувач вийшов з облікового запису")
        Toast.makeText(getApplication(), "Вихід виконано", Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds the auth fields entirely from SyncClient, e.g. after the process restarts and the
     * view model is recreated.
     */
    fun refreshAuthState() {
        _uiState.value = _uiState.value.copy(
            isLoggedIn = syncClient.isLoggedIn(),
            loggedInUsername = syncClient.getLoggedInUsername(),
            loggedInFullName = syncClient.getLoggedInFullName(),
            lastLoginTime = syncClient.getLastLoginTime(),
            loginDeviceModel = syncClient.getDeviceModelString()
        )
    }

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
        // one overwrites activeReadingId.
        if (_uiState.value.isSyncing) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(activeReadingId = readingId)
            val item = _uiState.value.history.find { it.id == readingId }
            // Falls back to the numeric id when the reading is not in the loaded history.
            val titleStr = item?.address ?: "Запис #$readingId"
            
            addLog("📡 Відправка $titleStr на сервер (${syncClient.getServerUrl()})...")
            val result = syncClient.syncSingle(readingId)
            // Cleared before checking the result, so the row indicator stops on both success and
            // failure.
            _uiState.value = _uiState.value.copy(activeReadingId = null)
            
            if (result.isSuccess) {
                val syncResp = result.getOrThrow()
                playSuccessSignal()
                // overlapStr is built but never shown; only the server message is logged and
                // toasted.
                val overlapStr = if (syncResp.overlap_days > 0) {
                    " (Стикування: ${syncResp.overlap_days} діб перевірено, +${syncResp.new_days} нових, збагачено ${syncResp.enriched_days})"
                } else if (syncResp.new_days > 0) {
                    " (+${syncResp.new_days} нових діб)"
                } else ""
                addLog(syncResp.message)
                Toast.makeText(getApplication(), syncResp.message, Toast.LENGTH_LONG).show()
                // History is refreshed first so the journal reflects the sent reading before the
                // catalog reload.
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

}
