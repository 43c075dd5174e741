/*
 * Renders one log line in monospace, coloured by the first keyword group it matches.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ReaderLogItem(
    private val items: List<String>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        // The checks run top to bottom and the first match wins. A line holding both "TX" and "OK"
        // gets the success colour, and "[ERR] ..." gets the error colour, not the bracket colour.
        // Matching is a case-sensitive substring test, so "OK" also matches inside a word like
        // "TOKEN".
        val textColor = when {
            item.contains("ПОМИЛКА") || item.contains("❌") || item.contains("ERR") -> readerColor(4294472049L)
            item.contains("УСПІХ") || item.contains("✓") || item.contains("OK") -> readerColor(4281652121L)
            item.contains("TX") || item.contains("Запит") || item.contains("Спроба") -> readerColor(4281908728L)
            item.contains("RX") -> readerColor(4294688548L)
            item.startsWith("[") -> readerColor(4287931320L)
            else -> readerColor(4293060848L)
        }
        androidx.compose.material3.Text(text = item, color = textColor, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(
            horizontal = 0.dp,
            vertical = 1.dp
        ))
    }
}
