/*
 * Draws a one-line header row with the logged-in operator's full name and the device model, both
 * read from the shared UiState. The class is called like a composable function, so a caller builds
 * it with a State holder and invokes it inside composition. Because stateDelegate.value is read
 * during composition, the header recomposes whenever that state changes.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header row: logged-in operator on the left, device model on the right.
class OperatorDeviceHeader(private val stateDelegate: State<UiState>) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this group all the width the device group leaves over, so the
            // device label keeps its natural size and sits at the far end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and only the text is read.
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = readerColor(0xFF38BDF8),
                )
                Spacer(modifier = Modifier.width(6.dp))
                // With maxLines set to 1, a long operator name is cut off instead of wrapping and
                // making the header taller.
                Text(
                    text = "Оператор: ${stateDelegate.value.loggedInFullName}",
                    color = LocalContentColor.current,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            // This group has no weight, so it is measured at its content width before the operator
            // group takes the rest.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.PhoneAndroid,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = readerColor(0xFF10B981),
                )
                Spacer(modifier = Modifier.width(4.dp))
                // A model string made only of spaces is not empty, so it is shown as it is instead
                // of the fallback.
                Text(
                    // Falls back to a generic label when the model is unknown
                    text = stateDelegate.value.deviceModelString.ifEmpty { "Android" },
                    color = readerColor(0xFF94A3B8),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
