/*
 * Renders a small version panel: a row with the app's version name and build code, and a
 * full-width outlined button that asks the view model to check for updates. Every value is read
 * through state.value during composition, so changes to UiState recompose the text, the button's
 * enabled flag and its label. The button's label is picked from isCheckingUpdate and
 * updateAssetUrl.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReaderVersionContent(
    state: State<UiState>,
    viewModel: ReaderViewModel,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Версія — один рядок: лейбл + bold значення ліворуч-право.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Версія додатку:",
                color = readerColor(0xFF94A3B8),
                fontSize = 12.sp,
            )
            // Both parts come straight from the current state, so appVersionName 1.2 and
            // appVersionCode 5 show as "v1.2 (Build 5)".
            Text(
                text = "v${state.value.appVersionName} (Build ${state.value.appVersionCode})",
                color = LocalContentColor.current,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The click calls checkForUpdates whatever label is shown, even when updateAssetUrl is
        // set. While isCheckingUpdate is true the button is disabled, so a second tap cannot start
        // another call during a running check.
        OutlinedButton(
            onClick = {
                viewModel.checkForUpdates()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.value.isCheckingUpdate,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = readerColor(0xFF38BDF8),
            ),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a null contentDescription, accessibility services skip the icon and read
                // only the label text.
                Icon(
                    imageVector = Icons.Filled.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                )
                Spacer(Modifier.size(5.dp))
                // A running check takes priority: with isCheckingUpdate true the progress label
                // shows even if updateAssetUrl is already non-null. Otherwise a non-null URL
                // selects the download label, and the check label shows only when neither holds.
                Text(
                    text = if (state.value.isCheckingUpdate) {
                        "Перевірка…"
                    } else if (state.value.updateAssetUrl != null) {
                        "Завантажити обновлення"
                    } else {
                        "Перевірити оновлення"
                    },
                    fontSize = 12.sp,
                )
            }
        }
    }
}
