/*
 * Draws the map screen's top bar and wires its buttons to small callable classes that act on state
 * holders owned by the caller. The composable itself only reads isMapLoading. The close, reload
 * and open actions write to, or act on, the shared MutableState objects and the context passed in.
 * MapReloadAction clears mapError, raises isMapLoading and reloads whatever WebView is held, so
 * the progress bar appears on the next recomposition. MapExternalAction hands mapUrl to another
 * app through a view intent.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header of the interactive map: close, title, reload and open-externally actions, plus a loading bar.
@Composable
internal fun MapSectionContent(
    showMapDialog: MutableState<Boolean>,
    mapError: MutableState<String?>,
    isMapLoading: MutableState<Boolean>,
    webViewInstance: MutableState<WebView?>,
    mapUrl: String,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight gives this group all the width the action buttons leave free, so the
            // title texts are laid out within that space instead of pushing the buttons off the
            // row.
            Row(
                modifier = Modifier.weight(weight = 1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = remember { { HideMapDialogOuter(showMapDialog) } },
                    content = { Icon(Icons.Filled.Close, contentDescription = null) },
                )
                Spacer(modifier = Modifier.width(4.dp))
                Column {
                    Text(
                        text = "Інтерактивна карта",
                        color = LocalContentColor.current,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Companion.Bold,
                    )
                    Text(
                        text = "30 будинків • м. Кривий Ріг",
                        color = readerColor(0xFF94A3B8),
                        fontSize = 12.sp,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = remember { MapReloadAction(mapError, isMapLoading, webViewInstance) },
                    content = { Icon(Icons.Filled.Refresh, contentDescription = null) },
                )
                IconButton(
                    onClick = MapExternalAction(mapUrl, context),
                    content = { Icon(Icons.Filled.ExitToApp, contentDescription = null) },
                )
            }
        }
        // The bar is composed only while the flag is true and is otherwise absent from the layout.
        // The column's height therefore grows or shrinks by 3dp when loading starts or ends.
        if (isMapLoading.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(height = 3.dp),
                color = readerColor(0xFF38BDF8),
                trackColor = readerColor(0xFF1E293B),
            )
        }
    }
}

/**
 * Clears the error, shows the loading bar again and reloads the map page.
 */
internal class MapReloadAction(
    private val mapError: MutableState<String?>,
    private val isMapLoading: MutableState<Boolean>,
    private val webViewInstance: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        // The error is cleared and the flag raised before the reload, so the UI switches to the
        // loading state at once instead of showing the old error. If no WebView is held, only
        // these two state changes take effect.
        mapError.value = null
        isMapLoading.value = true
        webViewInstance.value?.reload()
    }
}

/**
 * Opens the map page in an outside browser.
 */
internal class MapExternalAction(
    private val mapUrl: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity. If no
        // installed app can view the URI, startActivity throws ActivityNotFoundException, and
        // nothing here catches it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
