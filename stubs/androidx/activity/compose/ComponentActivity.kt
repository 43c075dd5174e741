// Stand-in: androidx.activity.compose.setContent. It keeps the content on the activity, with
// LocalContext provided as the activity itself; nothing is drawn on a device window.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}
