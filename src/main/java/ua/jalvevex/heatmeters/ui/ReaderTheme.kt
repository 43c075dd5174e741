/*
 * Supplies a Material 3 theme whose light or dark mode lives in Compose state. The mode starts
 * from SharedPreferences, falls back to the system setting, and is flipped by a callback that also
 * saves the new value. The mode picks one of two color schemes, which also paint the system bars.
 * The mode is published through a static composition local so readerColor can read it. readerColor
 * expects to run inside ReaderTheme: outside it, the local's default of false selects the
 * light-mode pairs, while MaterialTheme falls back to its own default scheme.
 */
package ua.jalvevex.heatmeters.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

private val LightPalette = lightColorScheme(
    primary = Color(0xFF245FDB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE5EDFF),
    onPrimaryContainer = Color(0xFF1948A6),
    background = Color(0xFFF4F6FA),
    onBackground = Color(0xFF152238),
    surface = Color.White,
    onSurface = Color(0xFF152238),
    surfaceVariant = Color(0xFFEDF1F7),
    onSurfaceVariant = Color(0xFF5E6E84),
    outline = Color(0xFFC5CFDD),
    outlineVariant = Color(0xFFDCE3ED),
    error = Color(0xFFBE3547),
)

private val DarkPalette = darkColorScheme(
    primary = Color(0xFF85ADFF),
    onPrimary = Color(0xFF102958),
    primaryContainer = Color(0xFF213A66),
    onPrimaryContainer = Color(0xFFDCE7FF),
    background = Color(0xFF0E1117),
    onBackground = Color(0xFFF3F6FC),
    surface = Color(0xFF191F29),
    onSurface = Color(0xFFF3F6FC),
    surfaceVariant = Color(0xFF222B39),
    onSurfaceVariant = Color(0xFFA1AFC4),
    outline = Color(0xFF46546A),
    outlineVariant = Color(0xFF303B4D),
    error = Color(0xFFFF909C),
)

/**
 * A static local recomposes the whole subtree under its provider when the value changes. That cost
 * only arises here when the mode is toggled.
 */
private val LocalReaderDark = staticCompositionLocalOf { false }

/**
 * «Reader» theme. Exposes the mode flag and a toggle; the toggle persists
 * the choice in SharedPreferences.
 */
@Composable
fun ReaderTheme(
    content: @Composable (isDark: Boolean, toggle: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the preferences lookup is done once, not on every recomposition.
    val prefs = remember {
        context.getSharedPreferences("reader_appearance", android.content.Context.MODE_PRIVATE)
    }
    val systemDark = isSystemInDarkTheme()
    // The system setting is used only when no "dark" key has been stored. Because remember has no
    // keys, a later change of the system theme does not override the state while this stays
    // composed.
    var isDark by remember {
        mutableStateOf(prefs.getBoolean("dark", systemDark))
    }
    val colorScheme = if (isDark) DarkPalette else LightPalette

    // Runs after every successful composition, so the bars always match the current scheme. If the
    // context is not an Activity, the bars are left untouched.
    SideEffect {
        val window = (context as? Activity)?.window ?: return@SideEffect
        window.statusBarColor = colorScheme.surface.toArgb()
        window.navigationBarColor = colorScheme.surface.toArgb()
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A light appearance asks for dark bar icons, so icons stay readable on the light surface
        // color in light mode.
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }

    // Rebuilt on each recomposition. Only the two body styles are overridden; every other style
    // keeps the Typography defaults.
    val readerTypography = Typography(
        bodyLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        ),
    )

    CompositionLocalProvider(LocalReaderDark provides isDark) {
        MaterialTheme(colorScheme = colorScheme, typography = readerTypography) {
            // The toggle flips the state first, which triggers recomposition with the other
            // palette. It then persists the new value with apply(), which writes asynchronously.
            content(isDark) {
                isDark = !isDark
                prefs.edit().putBoolean("dark", isDark).apply()
            }
        }
    }
}

/**
 * Resolves a fixed literal color to the matching role of the current scheme,
 * or to a light/dark pair chosen by the reader mode; other values pass through.
 */
@Composable
fun readerColor(value: Long): Color {
    val m = MaterialTheme.colorScheme
    val dark = LocalReaderDark.current
    // Matches exact ARGB values only, so a value that differs only in alpha falls through to
    // Color(value). For example, 0xFF1E293B becomes the scheme surface, which is Color.White in
    // light mode.
    return when (value) {
        0xFF0B0F19L -> m.background
        0xFF0F172AL, 0xFF131B2AL, 0xFF1E293BL -> m.surface
        0xFF334155L, 0xFF475569L -> m.outlineVariant
        0xFF94A3B8L, 0xFF64748BL, 0xFFCBD5E1L -> m.onSurfaceVariant
        0xFF38BDF8L, 0xFF60A5FAL, 0xFF93C5FDL, 0xFF7DD3FCL -> m.primary
        0xFF1E3A5FL, 0xFF0C4A6EL -> m.primaryContainer
        // Groups with no matching scheme role get a literal pair chosen by the mode flag. For
        // example, 0xFF34D399 yields 0xFF147856 in light mode and 0xFF64D5AC in dark mode.
        0xFF064E3BL, 0xFF065F46L -> Color(if (dark) 0xFF173D34L else 0xFFE1F5EDL)
        0xFF34D399L, 0xFFA7F3D0L -> Color(if (dark) 0xFF64D5ACL else 0xFF147856L)
        0xFF7F1D1DL -> Color(if (dark) 0xFF48232EL else 0xFFFCE8ECL)
        0xFFF87171L, 0xFFFECACAL -> m.error
        0xFF451A03L, 0xFF78350FL -> Color(if (dark) 0xFF43371FL else 0xFFFFF2D4L)
        0xFFFBBF24L, 0xFFFCD34DL, 0xFFFDE68AL, 0xFFFEF3C7L ->
            Color(if (dark) 0xFFEDC773L else 0xFF946200L)
        0xFFA78BFAL -> Color(if (dark) 0xFFC3A7FFL else 0xFF784AC4L)
        else -> Color(value)
    }
}
