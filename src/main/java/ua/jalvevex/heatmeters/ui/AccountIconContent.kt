/*
 * Draws the account icon and tints it by the login status read from the shared UI state.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class AccountIconContent(
    private val state: State<UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading state.value during composition makes the tint recompose when the login flag
        // changes, because logged-in and logged-out pass different readerColor arguments.
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = "Обліковий запис",
            tint = if (state.value.isLoggedIn) readerColor(0xFF38BDF8) else readerColor(0xFFF59E0B)
        )
    }
}
