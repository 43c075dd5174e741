/*
 * Shows a text button that, when tapped, sets showHistoryDialog to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun HistoryButtonContent(showHistoryDialog: MutableState<Boolean>) {
    // remember keeps one lambda instance across recompositions, so TextButton gets a stable
    // onClick.
    TextButton(onClick = remember { { showHistoryDialog.value = false } }, content = { Text(text = "Оновити") })
}
