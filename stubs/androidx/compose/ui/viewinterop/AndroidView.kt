// Stand-in: Compose's Android-only AndroidView. It makes the view once with LocalContext's context
// and hands it to update after each composition, so the view code runs; nothing is drawn. As on the
// host's UI thread, the thread that composes it has a Looper (a WebView needs one).
package androidx.compose.ui.viewinterop

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember {
        if (Looper.myLooper() == null) Looper.prepare()
        factory(context)
    }
    SideEffect { update(view) }
    Box(modifier)
}
