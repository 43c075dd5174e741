/*
 * Draws the inner row of the server connection test button. It switches on the shared isTesting
 * flag between a small spinner with a progress label and a network-check icon with the action
 * label. The flag is read during composition, so changing it elsewhere recomposes this content.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the server connection test button: spinner while testing, icon and label otherwise
internal class ReaderTestingButtonContent(
    private val isTesting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val isTesting = this.isTesting.value
        if (isTesting) {
            // The spinner takes the ambient content color so it matches the button's text. At 16dp
            // it matches the icon size in the other branch.
            CircularProgressIndicator(
                Modifier.size(16.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("Перевірка...", fontSize = 12.sp)
        } else {
            // A null content description leaves the icon decorative, since the text next to it
            // labels the button.
            Icon(
                Icons.Default.NetworkCheck,
                null,
                Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("ПЕРЕВІРИТИ ЗВ'ЯЗОК З СЕРВЕРОМ", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
