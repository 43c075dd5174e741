package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ReaderContent4Lambda23_1_2_1_1_1(
    private val autoSyncChecked: MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * Sets the flag to the value the control reports, not a toggle.
     */
    override fun invoke(it: Boolean) {
    autoSyncChecked.value = it
    }
}
