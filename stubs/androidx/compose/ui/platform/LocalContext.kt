// Stand-in: Compose's Android-only LocalContext, which desktop Compose does not have. Whoever shows
// the content provides the Context (CompositionLocalProvider(LocalContext provides context)).
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
