/*
 * Draws a single row with a checkbox bound to autoSyncChecked and a two-line label beside it. The
 * class is itself a composable function type, so an instance can be passed wherever composable
 * content is expected. invoke reads the checked value through ReaderContentState.readAutoSync and
 * sends changes to SetAutoSyncAction.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Рядок із чекбоксом «Авто-скидання на сервер» та підписом.
internal class AutoSyncRowContent(
    private val autoSyncChecked: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The checked value is read each time this Row content runs, through
            // ReaderContentState.readAutoSync rather than straight from the state.
            val isChecked = ReaderContentState.readAutoSync(autoSyncChecked)
            // remember with no keys keeps the first SetAutoSyncAction across recompositions, bound
            // to the autoSyncChecked this instance was built with.
            Checkbox(
                checked = isChecked,
                onCheckedChange = remember { SetAutoSyncAction(autoSyncChecked) },
                colors = CheckboxDefaults.colors(
                    checkedColor = readerColor(0xFF10B981),
                ),
            )
            // Adds a 6 dp gap between the checkbox and the label column.
            Spacer(Modifier.width(6.dp))
            Column {
                // The title uses LocalContentColor.current, so it follows the surrounding content
                // colour, while the subtitle below uses a fixed readerColor.
                Text(
                    "⚡ Авто-скидання на сервер",
                    color = LocalContentColor.current,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Скидати показники та 50 днів одразу після зчитування",
                    color = readerColor(0xFF94A3B8),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
