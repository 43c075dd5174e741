/*
 * Shows the reader's log as a selectable, scrollable dark panel, or plain placeholder text when
 * there are no entries. The list items come from ReaderLogsListScope, which receives the same
 * State object.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReaderLogsContent(state: State<UiState>) {
    val uiState = readUiState(state)
    // With an empty log only the placeholder is drawn, with no panel or background.
    if (uiState.logs.isEmpty()) {
        Text("Журнал поки що порожній.")
    } else {
        SelectionContainer {
            // The height is capped at 60% of the space available. The content lambda is remembered
            // per State object, so recomposition reuses it instead of building a new one.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.6f)
                    .background(readerColor(0xFF0F172A), RoundedCornerShape(8.dp))
                    .padding(8.dp),
                content = remember(state) { ReaderLogsListScope(state) }
            )
        }
    }
}
