/*
 * Builds the entries of the reader's dropdown menu from shared UI state and a set of dialog flags
 * owned by the caller. Each entry first clears the expanded flag so the menu closes. It then sets
 * one dialog flag, or, for the update entry, asks the view model to show its update dialog. The
 * account entry follows the same rule as the account click action: logged in opens settings,
 * otherwise login.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ReaderMenuContent(
    private val state: State<UiState>,
    private val expanded: MutableState<Boolean>,
    private val showSettingsDialog: MutableState<Boolean>,
    private val showLoginDialog: MutableState<Boolean>,
    private val showPortSettingsDialog: MutableState<Boolean>,
    private val showLogsDialog: MutableState<Boolean>,
    private val viewModel: ReaderViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { Text(if (state.value.isLoggedIn) "👤 ${state.value.loggedInFullName} (Кабінет)" else "👤 Вхід оператора") },
            onClick = {
                expanded.value = false
                if (state.value.isLoggedIn) showSettingsDialog.value = true else showLoginDialog.value = true
            }
        )
        DropdownMenuItem(
            text = { Text("Налаштування порту") },
            onClick = {
                expanded.value = false
                showPortSettingsDialog.value = true
            }
        )
        DropdownMenuItem(
            text = { Text("Логи роботи") },
            onClick = {
                expanded.value = false
                showLogsDialog.value = true
            }
        )
        // The update entry is shown only while availableUpdate is non-null. Since state is read
        // during composition, the entry appears or disappears as soon as that value changes.
        if (state.value.availableUpdate != null) {
            DropdownMenuItem(
                text = { Text("Доступне оновлення") },
                onClick = {
                    expanded.value = false
                    viewModel.setShowUpdateDialog(true)
                }
            )
        }
    }
}
