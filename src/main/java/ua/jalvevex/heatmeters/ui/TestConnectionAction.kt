/*
 * Click handler for the server test. It marks a test as running, clears the old message, saves the
 * entered URL to the view model and tests that same URL.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

// Кнопка «Тест сервера»: зберігає URL і запускає перевірку з'єднання.
internal class TestConnectionAction(
    private val viewModel: ReaderViewModel,
    private val isTesting: MutableState<Boolean>,
    private val testResultMsg: MutableState<String?>,
    private val serverUrlInput: MutableState<String>,
    private val testResultSuccess: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        ReaderContentState.setIsTesting(isTesting, true)
        // Clears the message so an earlier result is not left in place during the new test.
        ReaderContentState.setTestResultMsg(testResultMsg, null)
        viewModel.setServerUrl(readServerUrlInput(serverUrlInput))
        // The outcome arrives later through ConnectionTestResultListener, which resets isTesting.
        viewModel.testServerConnection(
            readServerUrlInput(serverUrlInput),
            ConnectionTestResultListener(isTesting, testResultSuccess, testResultMsg),
        )
    }
}
