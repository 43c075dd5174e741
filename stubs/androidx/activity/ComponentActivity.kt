// Stand-in: androidx.activity.ComponentActivity, Compose's Android host, which no registry here
// serves as a jar. A plain Activity that keeps the content setContent gives it, so that the start
// example and the tests can show it in a Compose scene.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Not a LifecycleOwner, unlike androidx.
 */
open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
