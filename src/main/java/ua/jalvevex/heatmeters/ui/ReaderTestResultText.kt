/*
 * Shows a connection test result as one line of text in the surrounding content color. A
 * check-mark prefix marks success and a cross marks failure.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderTestResultText(
    private val testResultSuccess: MutableState<Boolean>,
    private val testResultMsg: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        val testResultSuccess = this.testResultSuccess.value
        // Precondition: compose this only while a message is set, because a null value throws
        // NullPointerException here.
        val testResultMsg = this.testResultMsg.value!!
        Text(
            "${if (testResultSuccess) "✓ " else "❌ "}$testResultMsg",
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = LocalContentColor.current,
            fontSize = 12.sp,
        )
    }
}
