/*
 * Draws the log viewer's header. The left side shows a title and the current log's name, and the
 * right side has a copy button that puts the whole log text on the clipboard and shows a short
 * toast. Both values come from shared MutableState objects. The title is read during composition,
 * so a new title redraws the header. The content is read only inside the click handler, so a tap
 * copies whatever text the log holds at that moment.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ReaderLogHeaderRow(
    private val activeLogTitle: androidx.compose.runtime.MutableState<String>,
    private val clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    private val context: android.content.Context,
    private val activeLogContent: androidx.compose.runtime.MutableState<String>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // LOG VIEWER
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the text column the leftover width, so the icon button keeps
                    // its own size at the row's end.
                    androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                        androidx.compose.material3.Text("📋 Протокол зв'язку", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // maxLines = 1 keeps a long log name on a single line instead of making
                        // the row taller.
                        androidx.compose.material3.Text(activeLogTitle.value, fontSize = 11.sp, color = readerColor(4287931320L), maxLines = 1)
                    }
                    androidx.compose.material3.IconButton(onClick = { clipboardManager.setText(AnnotatedString(activeLogContent.value)); android.widget.Toast.makeText(context, "Скопійовано", android.widget.Toast.LENGTH_SHORT).show() }) {
                        androidx.compose.material3.Icon(Icons.Default.ContentCopy, "Copy", tint = readerColor(4283215696L))
                    }
                }
    }
}
