// Stand-in: androidx.core's WindowCompat, with only getInsetsController and the two light-bar flags
// of its controller, set through the platform's WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat = WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(private val window: Window, view: View) {
    var isAppearanceLightStatusBars: Boolean
        get() = hasAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = hasAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun hasAppearance(mask: Int): Boolean = ((window.insetsController?.systemBarsAppearance ?: 0) and mask) != 0

    /**
     * androidx falls back to system UI flags below API 30; this stub uses only insetsController,
     * skipping a null one.
     */
    private fun setAppearance(mask: Int, on: Boolean) {
        window.insetsController?.setSystemBarsAppearance(if (on) mask else 0, mask)
    }
}
