/*
 * Puts the current text of a shared log state on the clipboard and confirms it with a short toast.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

private fun copyLogToClipboard(
    clipboardManager: ClipboardManager,
    context: Context,
    activeLogContent: MutableState<String>
) {
    // Reads the state at call time.
    clipboardManager.setText(AnnotatedString(activeLogContent.value))
    Toast.makeText(context, "Протокол скопійовано", Toast.LENGTH_SHORT).show()
}
