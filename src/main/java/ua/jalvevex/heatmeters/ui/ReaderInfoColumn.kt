/*
 * Renders a padded column about the current phone. It shows a caption, then the device model taken
 * from the UI state, then a note that the device is registered to the operator and that readings
 * are bound to it.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReaderInfoColumn(state: State<UiState>) {
    // There is 10 dp of padding around the column and a fixed 4 dp gap between the three texts.
    Column(
        modifier = Modifier.Companion.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) { 
        Text(
            text = "📱 Поточний телефон:",
            color = readerColor(0xFF94A3B8),
            fontSize = 11.sp
        )
        val deviceModelString = readUiState(state).deviceModelString
        // Only an exactly empty model string falls back to the generic label, so "" shows "Android
        // пристрій". A whitespace-only model is shown unchanged.
        val text = if (!(deviceModelString.isEmpty())) deviceModelString else "Android пристрій"
        Text(
            text = text,
            color = readerColor(0xFF38BDF8),
            fontSize = 13.sp,
            fontWeight = FontWeight.Companion.Bold
        )
        Text(
            text = "Цей пристрій буде зареєстровано на сервері за оператором. Усі зняті показники автоматично прив'язуватимуться до цього телефону.",
            color = readerColor(0xFF64748B),
            fontSize = 11.sp
        )
     }
}
