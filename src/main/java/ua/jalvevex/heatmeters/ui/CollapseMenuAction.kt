/*
 * Closes a dropdown menu by clearing the shared expanded flag it holds.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

private class CollapseMenuAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
