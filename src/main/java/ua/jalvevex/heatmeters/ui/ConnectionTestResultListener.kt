/*
 * Completion callback for a server connection test. It clears the testing flag and stores the
 * success flag and message in three MutableState holders.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

// Колбек testServerConnection: оновлює три MutableState після перевірки.
internal class ConnectionTestResultListener(
    private val isTesting: MutableState<Boolean>,
    private val testResultSuccess: MutableState<Boolean>,
    private val testResultMsg: MutableState<String?>,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        ReaderContentState.setIsTesting(isTesting, false)
        ReaderContentState.setTestResultSuccess(testResultSuccess, success)
        ReaderContentState.setTestResultMsg(testResultMsg, msg)
    }
}
