/*
 * Callable that passes the current log text and title to shareReport when invoked.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class ShareLog(
    private val context: Context,
    private val activeLogContent: MutableState<String>,
    private val activeLogTitle: MutableState<String>
): () -> Unit {
    override fun invoke() {
        // Both values are read at call time.
        shareReport(context, activeLogContent.value, activeLogTitle.value)
    }
}
