/*
 * Reads the current download progress from the UI state on each call.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.State

private class DownloadProgressSource(
    private val state: State<UiState>,
) : () -> Float {
    override fun invoke(): Float = state.value.downloadProgress
}
