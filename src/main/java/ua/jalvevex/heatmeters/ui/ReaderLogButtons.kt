/*
 * Draws the action row of a log detail view, with copy, share and close buttons. The row keeps no
 * state of its own: every action works on state objects passed in by the caller, and the log title
 * and text are read only when a button is pressed. Copy puts the text on the clipboard and shows a
 * toast. Share hands the title and text to the system share chooser. Close writes false to the
 * dialog-visibility flag.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReaderLogButtons(
    clipboardManager: ClipboardManager,
    context: Context,
    activeLogContent: MutableState<String>,
    activeLogTitle: MutableState<String>,
    showDetailLogDialog: MutableState<Boolean>
) {
    // SpaceBetween keeps the copy and share pair at the start of the row and pushes close to the
    // far end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    clipboardManager.setText(AnnotatedString(activeLogContent.value))
                    Toast.makeText(context, "Протокол скопійовано", Toast.LENGTH_SHORT).show()
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = readerColor(0xFF10B981), contentColor = Color.White)
            ) {
                Text("📋 Копіювати", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }

            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, activeLogTitle.value)
                        putExtra(Intent.EXTRA_TEXT, activeLogContent.value)
                    }
                    context.startActivity(Intent.createChooser(intent, activeLogTitle.value).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = readerColor(0xFF0284C7), contentColor = Color.White)
            ) {
                Text("📤 Поділитися", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Only the visibility flag changes; the log title and text keep their values.
        TextButton(onClick = { showDetailLogDialog.value = false }) { Text("❌ Закрити", fontWeight = FontWeight.Bold) }
    }
}
