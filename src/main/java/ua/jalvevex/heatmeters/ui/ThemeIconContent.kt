/*
 * Draws a theme icon for the opposite mode: dark gives the light-mode icon and description, light
 * gives the dark-mode ones.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * dark is a plain value, not State, so changing the icon needs a new instance.
 */
private class ThemeIconContent(
    private val dark: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (dark) Icons.Default.LightMode else Icons.Default.DarkMode,
            contentDescription = if (dark) "Світла тема" else "Темна тема"
        )
    }
}
