/*
 * Function object, usable as a () -> Unit callback, that stores 1 in manualStop.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ManualStop1Action(private val manualStop: MutableState<Int>) : () -> Unit {
    override fun invoke() { manualStop.value = 1 }
}
