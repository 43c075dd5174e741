/*
 * Callable that copies the current log text to the clipboard and then shows a short toast message.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class CopyLogToClipboard(
        private val clipboardManager: ClipboardManager,
        private val context: Context,
        private val activeLogContent: MutableState<String>
    ): () -> Unit {
    override fun invoke() {
        // Reads the state when invoked, so the latest log text is copied rather than the value at
        // construction.
        clipboardManager.setText(AnnotatedString(activeLogContent.value))
        Toast.makeText(context, "Протокол скопійовано в буфер", Toast.LENGTH_SHORT).show()
    }
}
