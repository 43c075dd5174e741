/*
 * Draws a compact one-line USB indicator: a 16 dp icon and a bold 12 sp label, both picked by
 * isConnected and both tinted with the surrounding content color.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.UsbOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UsbStatusRow(isConnected: Boolean) {
    // Contents sit left-aligned and vertically centred inside 8 dp horizontal and 4 dp vertical
    // padding.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null contentDescription marks the icon as decorative to accessibility services,
        // leaving the connection state to the label beside it.
        Icon(
            imageVector = if (isConnected) Icons.Filled.Usb else Icons.Filled.UsbOff,
            contentDescription = null, 
            modifier = Modifier.size(16.dp),
            tint = LocalContentColor.current
        )
        Spacer(Modifier.width(6.dp))
        // LocalContentColor.current gives the label the same color as the icon, taken from
        // whatever container encloses this row.
        Text(
            text = if (isConnected) "USB ПІДКЛЮЧЕНО ✓" else "USB НЕ ПІДКЛЮЧЕНО ✕",
            color = LocalContentColor.current,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
    }
}
