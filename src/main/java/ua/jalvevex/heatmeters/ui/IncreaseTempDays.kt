/*
 * Writes one more than the value captured at construction into the day-count text, capped at 730.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class IncreaseTempDays(
    private val curVal: Int,
    private val tempDaysText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        tempDaysText.value = Math.min(730, curVal + 1).toString()
    }
}
