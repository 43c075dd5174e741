package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Composable screen holding a full-size dark surface with a top panel over a map area; all state
 * is shared MutableState passed in, so the panel, web view and error card read and write the same
 * values.
 */
internal class ReaderContentSurface(
    private val showMapDialog: MutableState<Boolean>,
    private val mapError: MutableState<String?>,
    private val isMapLoading: MutableState<Boolean>,
    private val webViewInstance: MutableState<WebView?>,
    private val mapUrl: String,
    private val context: android.content.Context,
    private val viewModel: ReaderViewModel
) {
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = readerColor(0xFF0F172A)) {
            Column(modifier = Modifier.fillMaxSize()) {

                // Top Panel
                Surface(
                    color = readerColor(0xFF1E293B),
                    shadowElevation = 4.dp
                ) {
                    ReaderColumnSurfaceContent(
                        showMapDialog = showMapDialog,
                        mapError = mapError,
                        isMapLoading = isMapLoading,
                        webViewInstance = webViewInstance,
                        mapUrl = mapUrl,
                        context = context
                    )
                }

                // Map Content Area
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    AndroidView(
                        factory = ReaderWebViewFactory(mapUrl, webViewInstance, isMapLoading, mapError, viewModel, showMapDialog),
                        modifier = Modifier.fillMaxSize(),
                        update = remember {
                            ReaderWebViewUpdate(webViewInstance)
                        }
                    )

                    // Drawn after the AndroidView inside the Box, so the error card sits on top of
                    // the map and covers it while an error is set; with no error nothing overlays.
                    ReaderContentState.mapErrorValue(mapError)?.let { error ->
                        Surface(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = readerColor(0xFF1E293B)
                        ) {
                            ReaderErrorContent(mapUrl, mapError, isMapLoading, webViewInstance, context)
                        }
                    }

                }
            }
        }
    }
}
