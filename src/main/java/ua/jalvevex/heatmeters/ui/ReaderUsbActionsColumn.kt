/*
 * Lays out the reader screen's USB controls in a full-width column. A full-width connect button
 * sits on top, and below it a row holds the optical head test button and a text button for logs.
 * Every click goes to the view model or the dialog flag through small action objects. The caller's
 * showLogsDialog state is handed to both the test action and the log action. Button labels come
 * from the shared content in ComposableSingletonsReaderScreenKt.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; the view model and dialog flag belong to the caller and are only
 * passed on to the click actions.
 */
internal class ReaderUsbActionsColumn(
    private val viewModel: ReaderViewModel,
    private val showLogsDialog: MutableState<Boolean>,
) {
    /**
     * Calling the instance emits the UI, so it must be called from inside a composable scope.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Colors for the connect button only; the test button builds its own with a different
            // container color.
            val colors =
                ButtonDefaults.buttonColors(
                    containerColor = readerColor(4279286145L),
                    contentColor = Color.White,
                )
            val modifier = Modifier.fillMaxWidth()
            // Only the connect button gets this minimum height of 48 dp, which keeps it tall even
            // when its content is short.
            val buttonModifier = modifier.heightIn(min = 48.dp)
            // A new callback lambda is built on each recomposition here, unlike the remembered log
            // action in the row below.
            Button(
                onClick = CheckUsbPermissionAction(viewModel),
                modifier = buttonModifier,
                colors = colors,
                content = ComposableSingletonsReaderScreenKt.connectUsbButtonContent,
            )
            // SpaceBetween pushes the test button to the left edge and the log text button to the
            // right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Button(
                        onClick = TestOpticalHeadAction(viewModel, showLogsDialog),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = readerColor(4278355143L),
                                contentColor = Color.White,
                            ),
                        content = ComposableSingletonsReaderScreenKt.testOpticalHeadButtonContent,
                    )
                    TextButton(
                        onClick = remember { OpenLogsDialogAction(showLogsDialog) },
                        content = ComposableSingletonsReaderScreenKt.logButtonContent,
                    )
                },
            )
        }
    }
}
