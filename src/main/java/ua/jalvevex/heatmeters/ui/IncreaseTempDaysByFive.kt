/*
 * Writes the captured value plus five into the day-count text, capped at 730; for example, 728
 * gives "730".
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class IncreaseTempDaysByFive(
    private val curVal: Int,
    private val tempDaysText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        tempDaysText.value = Math.min(730, curVal + 5).toString()
    }
}
