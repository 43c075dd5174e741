/*
 * Draws the inside of an outlined archive button: an icon, a 6 dp gap and a bold 12 sp label, all
 * tinted with the caller's color.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver means this must be called inside a Row, such as a Material button's
 * content slot, so the three children line up horizontally.
 */
@Composable
internal fun RowScope.OutlinedButtonContent(arcIsHourly: Boolean, btnColor: Color, btnTitle: String) {
    // Shows a clock icon for hourly archives and a table icon otherwise. There is no content
    // description, so accessibility relies on the label text beside it.
    Icon(
        imageVector = if (arcIsHourly) Icons.Default.Schedule else Icons.Default.TableChart,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = btnColor
    )
    Spacer(Modifier.width(6.dp))
    Text(btnTitle, color = btnColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
