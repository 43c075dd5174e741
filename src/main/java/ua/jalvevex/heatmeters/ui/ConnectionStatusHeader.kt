/*
 * Draws a two-row header for the reader screen. The top row shows a connection badge, the USB
 * device name when one is known, and a refresh button. Below a divider, the second row shows the
 * mode title and details beside a settings button. Every displayed value comes from the parameters
 * or state.value, and taps are only passed on to viewModel.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ConnectionStatusHeader(
    isConnected: kotlin.Boolean,
    state: State<UiState>,
    viewModel: ReaderViewModel,
    isCustomMode: kotlin.Boolean,
    modeTitle: kotlin.String,
    modeDetails: kotlin.String,
    showModeSelectorDialog: MutableState<kotlin.Boolean>,
) {
    // The outer column pads the whole header and puts 8dp between the top row, the divider and the
    // mode row.
    Column(
        Modifier.padding(
            horizontal = 12.dp,
            vertical = 10.dp
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row (
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // isConnected chooses both the badge background and its label, so the colour and the
            // text always change together.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = readerColor(if (isConnected) 0xFF065F46 else 0xFF7F1D1D),
                content = {
                    Text(if (isConnected) "●  ПОДКЛЮЧЕНО" else "●  ОТКЛЮЧЕНО", fontWeight = FontWeight.Bold)
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The device name appears only when connected and UiState holds a name. Reading
                // state.value during composition makes this row follow later state changes. The !!
                // on the next line relies on this null check.
                if (isConnected && state.value.usbDeviceName != null) {
                    val usbDeviceName = state.value.usbDeviceName!!
                    Text(
                        text = usbDeviceName,
                        modifier = Modifier.padding(end = 6.dp),
                        color = readerColor(0xFFCBD5E1),
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
                // The refresh button is shown whether or not a device is connected, and each tap
                // calls viewModel.connect(). Its 28dp size keeps the top row compact.
                IconButton(
                    onClick = {
                        viewModel.connect()
                    },
                    modifier = Modifier.size(28.dp),
                    content = {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    },
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = readerColor(0xFF334155))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text column all the width the settings button leaves free. With
            // maxLines = 1, a long title or detail line is cut off rather than pushing the button
            // out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("РЕЖИМ / КАБЕЛЬ:", color = readerColor(0xFF94A3B8), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(2.dp))
                // isCustomMode picks one of two colours for the title, which sets custom modes
                // apart at a glance.
                Text(
                    text = modeTitle,
                    color = readerColor(if (isCustomMode) 0xFFFBBF24 else 0xFF38BDF8),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(1.dp))
                Text(
                    text = modeDetails,
                    color = readerColor(0xFF94A3B8),
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
            // The whole rounded Surface responds to taps. This composable never writes
            // showModeSelectorDialog itself; it only hands the state holder to
            // viewModel.onModeSettingsClicked.
            Surface(
                modifier = Modifier.clickable { viewModel.onModeSettingsClicked(showModeSelectorDialog) },
                shape = RoundedCornerShape(8.dp),
                color = readerColor(0xFF0284C7),
                contentColor = Color.White,
                content = {
                    Icon(Icons.Default.Settings, contentDescription = null, modifier = Modifier.padding(8.dp))
                },
            )
        }
    }
}
