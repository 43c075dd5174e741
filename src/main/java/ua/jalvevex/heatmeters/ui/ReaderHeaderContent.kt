/*
 * Draws the header card of the readings log from a shared UiState. It shows a title, a line
 * counting all history entries and the synced ones, then one of two status banners. The banner is
 * chosen by unsyncedCount, not counted from history. Every read goes through state.value during
 * composition, so Compose draws the header again whenever that state changes.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReaderHeaderContent(
    state: State<UiState>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                Icons.Default.MenuBook,
                null,
                modifier = Modifier.size(24.dp),
                tint = readerColor(0xFF38BDF8),
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    text = "📋 ЖУРНАЛ ЗНЯТТЯ ПОКАЗНИКІВ",
                    color = LocalContentColor.current,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The history is scanned again on each recomposition. For example, 5 entries with
                // 3 flagged isSynced give "Всього знято: 5 | На сервері: 3".
                Text(
                    text = "Всього знято: ${state.value.history.size} | На сервері: ${state.value.history.count { it.isSynced }}",
                    color = readerColor(0xFF94A3B8),
                    fontSize = 12.sp,
                )
            }
        }
        // Only a positive count shows the red warning banner. Zero, and any negative value, fall
        // through to the green "all synced" banner.
        if (state.value.unsyncedCount > 0) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFFDC2626),
                contentColor = Color.White,
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A weight of 1f lets the message fill the row's remaining width, so long text
                    // wraps inside the banner instead of pushing past its edge.
                    Text(
                        text = "⚠️ ${state.value.unsyncedCount} показників очікують відправки.",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // This banner sets no contentColor, so its children set their own colours explicitly.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF065F46),
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and the text share the same green tint, so the status reads as one
                    // unit.
                    Icon(
                        Icons.Default.CheckCircle,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF00C853),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Всі дані синхронізовано",
                        color = Color(0xFF00C853),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
