/*
 * Draws one log line as small monospace text, coloured by the markers the line contains, with the
 * first matching rule deciding the colour.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LogLineItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; the lazy list supplies indices below the count it was
        // given.
        val line = items[index]
        // Colour by line kind: errors, successes, outgoing requests, incoming responses, other.
        val color = when {
            // The branches are checked in order, so a line that holds both an error marker and
            // "TX" gets the error colour.
            line.contains("ПОМИЛКА") || line.contains("\u274c") -> readerColor(4294472049L)
            line.contains("УСПІХ") || line.contains("\u2713") -> readerColor(4281652121L)
            // These are case-sensitive substring tests, so "TX" also matches inside any longer
            // word that contains it.
            line.contains("Запит") || line.contains("Спроба") || line.contains("TX") -> readerColor(4281908728L)
            line.contains("RX") -> readerColor(4294688548L)
            else -> readerColor(4291548641L)
        }
        Text(
            text = line,
            modifier = Modifier.padding(vertical = 2.dp),
            color = color,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
