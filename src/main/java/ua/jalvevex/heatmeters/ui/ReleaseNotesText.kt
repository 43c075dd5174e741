/*
 * Shows the release notes of one UpdateInfo as small padded text. The update is fixed when the
 * object is built, so showing different notes needs a new instance.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.jalvevex.heatmeters.updater.UpdateInfo

internal class ReleaseNotesText(private val update: UpdateInfo) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = update.releaseNotes,
            modifier = Modifier.padding(10.dp),
            color = readerColor(0xFFCBD5E1),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}
