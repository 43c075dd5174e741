/*
 * Lays out the archive dialog's three buttons. Each click handler is an action object holding the
 * caller's MutableState holders and reading their values only when clicked, so it always sees the
 * records and title shown at that moment. Copy hands them to the view model, share turns them into
 * text and sends it through the context, and close clears the dialog flag.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Puts copy on the left, close on the right and share between them.
 */
@Composable
internal fun ArchiveButtonRow(
    viewModel: ReaderViewModel,
    activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    activeArchiveTitle: MutableState<String>,
    context: Context,
    showArchiveDialog: MutableState<Boolean>,
) {
    // fillMaxWidth is needed for SpaceBetween to work, because a row that only wraps its content
    // has no spare width to put between the buttons.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = CopyArchiveAction(
                viewModel = viewModel,
                activeArchiveRecords = activeArchiveRecords,
                activeArchiveTitle = activeArchiveTitle,
            ),
            content = { CopyArchiveButtonText() },
        )
        // Share is the only filled Button here, with explicit container and content colors and 8dp
        // corners; the other two are plain TextButtons.
        Button(
            onClick = ShareArchiveAction(
                context = context,
                activeArchiveRecords = activeArchiveRecords,
                activeArchiveTitle = activeArchiveTitle,
            ),
            colors = ButtonDefaults.buttonColors(
                containerColor = readerColor(0xFF0284C7),
                contentColor = Color.White,
            ),
            shape = RoundedCornerShape(8.dp),
            content = { ShareArchiveButtonText() },
        )
        // remember with no keys keeps a single close action for this call site across
        // recompositions, while copy and share are created anew each time.
        TextButton(
            onClick = remember { CloseArchiveDialogAction(showArchiveDialog = showArchiveDialog) },
            content = { CloseArchiveDialogButtonText() },
        )
    }
}

@Composable
private fun CopyArchiveButtonText() {
    Text("📋 Копіювати")
}

@Composable
private fun ShareArchiveButtonText() {
    Text("📤 Поділитися")
}

@Composable
private fun CloseArchiveDialogButtonText() {
    Text("Закрити")
}
