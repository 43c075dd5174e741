/*
 * Renders the update panel: the current and new version labels, optional release notes on a dark
 * rounded surface and, while a download runs, a progress bar with a percentage label. The
 * UpdateInfo supplies the new version and notes, and the UI state supplies the installed version,
 * the download flag and the progress. Because state.value is read inside the composable, changes
 * to that state recompose the section.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.updater.UpdateInfo

@Composable
internal fun UpdateInfoSection(
    info: UpdateInfo,
    state: State<UiState>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Поточна: v${state.value.appVersionName}", color = readerColor(0xFF94A3B8), fontSize = 12.sp)
            Text("Нова: v${info.versionName}", color = readerColor(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        // When the notes are empty the surface is skipped entirely, so no blank box appears.
        if (info.releaseNotes.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF0F172A)
            ) {
                // ReleaseNotesText(info) returns a function, and the trailing parentheses invoke
                // it right away inside the surface.
                ReleaseNotesText(info)()
            }
        }

        // The progress group is shown only while isDownloadingUpdate is true and disappears once
        // the flag clears.
        if (state.value.isDownloadingUpdate) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LinearProgressIndicator(
                    progress = { state.value.downloadProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = readerColor(0xFF10B981),
                    trackColor = readerColor(0xFF334155)
                )
                // The fraction is scaled and truncated, so 0.456 becomes 45.6 and shows as 45%.
                Text(
                    text = "Завантаження оновлення: ${(state.value.downloadProgress * 100).toInt()}%",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 12.sp,
                    color = readerColor(0xFF34D399),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
