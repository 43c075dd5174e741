package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Read and write helpers for the reader screen's remembered dialog inputs (login, server test,
 * port settings, map), in the same style as the ones in ReaderScreenStateAccess.kt.
 */
internal object ReaderContentState {
    fun readAutoSync(autoSyncChecked: MutableState<Boolean>): Boolean = autoSyncChecked.value

    fun setIsTesting(isTesting: MutableState<Boolean>, value: Boolean) { isTesting.value = value }

    fun setTestResultSuccess(testResultSuccess: MutableState<Boolean>, value: Boolean) { testResultSuccess.value = value }

    fun setTestResultMsg(testResultMsg: MutableState<String?>, value: String?) { testResultMsg.value = value }

    fun readIsManual(isManual: MutableState<Boolean>): Boolean = isManual.value

    fun readManualDtr(manualDtr: MutableState<Boolean>): Boolean = manualDtr.value

    fun readManualRts(manualRts: MutableState<Boolean>): Boolean = manualRts.value

    fun readManualIecAddr(manualIecAddr: MutableState<String>): String = manualIecAddr.value

    fun writeManualIecAddr(manualIecAddr: MutableState<String>, value: String) { manualIecAddr.value = value }

    /** Chip label for the DTR line, for example "DTR=1" while it is on. */
    fun dtrChipLabel(gate: Boolean): @Composable () -> Unit = { Text("DTR=${if (gate) 1 else 0}") }

    fun rtsChipLabel(gate: Boolean): @Composable () -> Unit = { Text("RTS=${if (gate) 1 else 0}") }

    fun mapErrorValue(mapError: MutableState<String?>): String? = mapError.value

    fun readLoginUsername(loginUsername: MutableState<String>): String = loginUsername.value

    fun readLoginPassword(loginPassword: MutableState<String>): String = loginPassword.value

    /** The username is sent trimmed; the password is sent exactly as typed. */
    fun loginUsernameValue(loginUsername: MutableState<String>): String = loginUsername.value.trim()

    fun loginPasswordValue(loginPassword: MutableState<String>): String = loginPassword.value

    fun writeLoginUsername(loginUsername: MutableState<String>, value: String) { loginUsername.value = value }

    fun writeLoginPassword(loginPassword: MutableState<String>, value: String) { loginPassword.value = value }

    fun readPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean = passwordVisible.value

    fun writePasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean) { passwordVisible.value = value }
}
