/*
 * Writes one less than the value captured at construction into the day-count text, never going
 * below 1.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class DecreaseTempDays(
    private val curVal: Int,
    private val tempDaysText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        tempDaysText.value = Math.max(1, curVal - 1).toString()
    }
}
