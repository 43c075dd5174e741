/*
 * Draws a one-row banner announcing an available app update, with an icon and two lines of text on
 * the left and a filled pill holding a short label on the right. The heading reads the update's
 * version name from the shared UiState holder during composition, so Compose recomposes the banner
 * whenever that state changes.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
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
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Implementing a composable function type lets an instance be passed wherever a composable content
 * lambda is expected.
 */
private class ReaderContentBody(private val state: State<UiState>) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f gives this group all the width left after the pill, so long text wraps
            // here instead of pushing the pill out of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description keeps the icon out of accessibility announcements,
                // and the text beside it carries the meaning.
                Icon(
                    Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = readerColor(0xFF34D399),
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text(
                        "Доступне оновлення v${state.value.availableUpdate?.versionName}!",
                        color = LocalContentColor.current,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("Натисніть для перегляду та встановлення", color = readerColor(0xFFA7F3D0),
                        fontSize = 12.sp)
                }
            }
            // The Surface sets white as its content colour, so the label inside turns white
            // without setting its own colour.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = readerColor(0xFF10B981),
                contentColor = Color.White,
            ) {
                Text(
                    "Оновити",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
