/*
 * Function object, usable as a () -> Unit callback, that stores 7 in manualBits.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ManualBits7Action(private val manualBits: MutableState<Int>) : () -> Unit {
    override fun invoke() { manualBits.value = 7 }
}
