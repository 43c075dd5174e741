/*
 * Replaces the day-count text with the fixed preset "360", whatever it held before.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class SetTempDays360(private val tempDaysText: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        tempDaysText.value = "360"
    }
}
