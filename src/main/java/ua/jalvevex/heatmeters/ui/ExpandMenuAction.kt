/*
 * Opens a dropdown menu by setting the shared expanded flag it holds.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

private class ExpandMenuAction(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
