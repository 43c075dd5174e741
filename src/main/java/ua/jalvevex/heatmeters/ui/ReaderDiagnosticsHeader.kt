/*
 * Renders the diagnostics log header, with a bold title on one side and three icon buttons on the
 * other. Each button gets a new action object wrapping the shared ReaderViewModel every time
 * invoke runs. The icons come from prebuilt composable singletons. Clicks go to that view model
 * through the actions, and the header keeps no state of its own.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Header row of the connection diagnostics log with its three action buttons.
internal class ReaderDiagnosticsHeader(
    private val viewModel: ReaderViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpaceBetween together with fillMaxWidth pushes the title to the start edge and the
        // button group to the end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Журнал діагностики зв'язку", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The inner Row keeps the three buttons side by side as a single block, so
            // SpaceBetween places only two children.
            Row {
                IconButton(
                    onClick = CopyLogsAction(viewModel),
                    content = ComposableSingletonsReaderScreenKt.copyLogIcon,
                )
                IconButton(
                    onClick = UsbRefreshAndPermissionAction(viewModel),
                    content = ComposableSingletonsReaderScreenKt.refreshUsbIcon,
                )
                IconButton(
                    onClick = ClearLogsAction(viewModel),
                    content = ComposableSingletonsReaderScreenKt.clearLogIcon,
                )
            }
        }
    }
}
