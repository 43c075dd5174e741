package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

// onValueChange для поля URL сервера: зберігає введення й скидає результат тесту.
internal class ServerUrlChangeListener(
    private val serverUrlInput: MutableState<String>,
    private val testResultMsg: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        writeServerUrlInput(serverUrlInput, value)
        // Clearing the result on every edit stops an old message from describing a URL that is no
        // longer typed.
        ReaderContentState.setTestResultMsg(testResultMsg, null)
    }
}
