/*
 * Shows a full-width outlined button under a 4 dp spacer that moves the user from the mode
 * selector to the port settings dialog. It does this by writing two MutableState flags that the
 * caller owns and passes in at construction.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Кнопка перехода к настройкам порта: закрывает выбор режима и открывает диалог настроек порта */
internal class ReaderModeButtonItem(
    private val showModeSelectorDialog: MutableState<Boolean>,
    private val showPortSettingsDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Spacer(modifier = Modifier.height(4.dp))
        // remember with no keys keeps the first click lambda across recompositions, along with the
        // state objects it captured.
        OutlinedButton(
            onClick = remember {
                {
                    // The selector flag is cleared before the settings flag is set, so only the
                    // port settings dialog flag is true after a click.
                    showModeSelectorDialog.value = false
                    showPortSettingsDialog.value = true
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(8.dp),
            content = {
                Text("Налаштування порту")
            },
        )
    }
}
