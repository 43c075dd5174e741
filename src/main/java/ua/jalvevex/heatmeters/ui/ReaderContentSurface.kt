/*
 * Draws the map screen: a top panel, a WebView that shows mapUrl below it, and an error card laid
 * over the WebView when an error message is present. The caller owns all the MutableState holders.
 * The panel, the WebView client callbacks, the error card and its buttons all read and write these
 * same loading, error, dialog and WebView states. So a failed page reported by the client brings
 * up the card, and a retry can reach the stored view. The factory builds the WebView once, and the
 * update callback keeps webViewInstance pointing at the shown view.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Holds the states and dependencies passed in by the caller; viewModel is only handed on to the
 * WebView factory, which does not use it.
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
    /**
     * Invoking the instance composes the whole screen, so a holder of it calls it like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = readerColor(0xFF0F172A)) {
            Column(modifier = Modifier.fillMaxSize()) {

                // Top Panel
                Surface(
                    color = readerColor(0xFF1E293B),
                    shadowElevation = 4.dp
                ) {
                    // The panel gets the same state holders as the WebView and error card, so
                    // changes made by either side are seen by the other.
                    MapSectionContent(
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
                    // The factory builds and loads the WebView when AndroidView first creates it;
                    // update runs afterwards with that same view on later recompositions.
                    AndroidView(
                        factory = ReaderWebViewFactory(mapUrl, webViewInstance, isMapLoading, mapError, viewModel, showMapDialog),
                        modifier = Modifier.fillMaxSize(),
                        update = remember {
                            // remember keeps one update object across recompositions instead of
                            // allocating a new one each time.
                            ReaderWebViewUpdate(webViewInstance)
                        }
                    )

                    // Drawn after the AndroidView in the same Box, the card covers the map
                    // whenever the helper yields a non-null message.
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

/**
 * Makes the map's WebView and loads the page once. A finished page ends the loading state; a failed
 * main page stores its error. The page needs neither the view model nor the dialog flag.
 */
private class ReaderWebViewFactory(
    private val mapUrl: String,
    private val webViewInstance: MutableState<WebView?>,
    private val isMapLoading: MutableState<Boolean>,
    private val mapError: MutableState<String?>,
    viewModel: ReaderViewModel,
    showMapDialog: MutableState<Boolean>
) : (Context) -> WebView {
    override fun invoke(ctx: Context): WebView = WebView(ctx).apply {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                isMapLoading.value = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-page failures count; a failing image or script leaves the map shown.
                if (request?.isForMainFrame == true) {
                    // Falls back to a fixed message when the error carries no description;
                    // clearing the loading flag ends the loading state even though onPageFinished
                    // may not follow.
                    mapError.value = error?.description?.toString() ?: "Помилка завантаження карти"
                    isMapLoading.value = false
                }
            }
        }
        loadUrl(mapUrl)
        // Stored right after loading starts, so actions outside the view can reach it before any
        // update call.
        webViewInstance.value = this
    }
}

/**
 * Keeps the shown WebView in webViewInstance, so reload and close reach it.
 */
private class ReaderWebViewUpdate(private val webViewInstance: MutableState<WebView?>) : (WebView) -> Unit {
    override fun invoke(view: WebView) {
        // Reference comparison: only a different view instance is written, for example after the
        // factory built a new one.
        if (webViewInstance.value !== view) webViewInstance.value = view
    }
}

/**
 * Error card over the map: the error, a retry and opening the page in a browser.
 */
@Composable
private fun ReaderErrorContent(
    mapUrl: String,
    mapError: MutableState<String?>,
    isMapLoading: MutableState<Boolean>,
    webViewInstance: MutableState<WebView?>,
    context: Context
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("⚠️ Карта не завантажилась", color = readerColor(0xFFF87171), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // orEmpty renders an empty line if the error was cleared while the card is still composed.
        Text(mapError.value.orEmpty(), color = readerColor(0xFFCBD5E1), fontSize = 12.sp)
        Text(mapUrl, color = readerColor(0xFF94A3B8), fontSize = 11.sp)
        // Retry gets the error, loading and WebView holders, the same ones the client callbacks
        // write.
        Button(onClick = MapReloadAction(mapError, isMapLoading, webViewInstance), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("🔄 Повторити")
        }
        OutlinedButton(onClick = MapExternalAction(mapUrl, context), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
            Text("🌐 Відкрити в браузері")
        }
    }
}
