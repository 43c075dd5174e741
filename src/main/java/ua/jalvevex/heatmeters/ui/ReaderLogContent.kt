/*
 * Shows the exchange log for the selected record. If the active log text is blank, it shows a
 * fallback message. Otherwise it shows a selectable, scrollable monospace list of lines, each
 * coloured by its prefix. The blank check reads activeLogContent, but the rows come from logLines,
 * so the list shows whatever lines the caller passed.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReaderLogContent(
    private val activeLogContent: MutableState<String>,
    private val logLines: List<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val content = activeLogContent.value
        // isBlank also counts whitespace-only text as empty, so such a log shows the fallback
        // message too.
        if (content.isBlank()) {
            Text(
                text = "Для цього запису відсутній детальний протокол обміну.",
                color = readerColor(0xFF94A3B8),
            )
        } else {
            SelectionContainer {
                // Height is capped at 65% of the available space so long logs scroll inside the
                // list instead of pushing the surrounding content away.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.65f)
                        .background(readerColor(0xFF0F172A), RoundedCornerShape(8.dp))
                        .padding(8.dp),
                ) {
                    items(logLines) { line ->
                        Text(
                            text = line,
                            color = when {
                                // Prefixes are checked in order and the first match wins. For
                                // example, "> 01" is green, "< 02" is blue, and any unmatched line
                                // is light grey.
                                line.startsWith("ПОМИЛКА") -> Color(0xFFE74C3C)
                                line.startsWith("ПОПЕРЕДЖ") -> Color(0xFFF1C40F)
                                line.startsWith(">") -> Color(0xFF2ECC71)
                                line.startsWith("<") -> Color(0xFF3498DB)
                                else -> Color(0xFFD7DCEA)
                            },
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                        )
                    }
                }
            }
        }
    }
}
