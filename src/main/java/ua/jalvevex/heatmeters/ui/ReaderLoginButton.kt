/*
 * Builds the login dialog's submit button. Its click handler comes from ReaderLoginSubmitAction,
 * given the view model and the shared username, password and dialog states. It reads the same
 * UiState flag as the dismiss button, so both change together when isLoggingIn flips.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.ui.ReaderContentState

@Composable
internal fun ReaderLoginButton(viewModel: ReaderViewModel, loginUsername: MutableState<String>, loginPassword: MutableState<String>, showLoginDialog: MutableState<Boolean>, state: State<UiState>) {
    Button(
        onClick = ReaderLoginSubmitAction(viewModel, loginUsername, loginPassword, showLoginDialog),
        enabled = (!(readUiState(state).isLoggingIn) && !(ReaderContentState.readLoginUsername(loginUsername).isBlank()) && !(ReaderContentState.readLoginPassword(loginPassword).isBlank())),
        colors = ButtonDefaults.buttonColors(
            containerColor = readerColor(0xFF0284C7)
        )
    ) { 
        // While logging in, a 16 dp white spinner and an 8 dp spacer come before the progress
        // label. This happens even though the button is disabled at that time.
        if (readUiState(state).isLoggingIn) {
            CircularProgressIndicator(
                modifier = Modifier.Companion.size(16.dp),
                color = Color.Companion.White,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.Companion.width(8.dp))
            Text("Вхід...")
        } else {
            Text("УВІЙТИ")
        }
     }
}
