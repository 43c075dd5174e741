/*
 * Callable click handler that, when invoked, overwrites the shared parity state with 0.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

internal class ManualParityZero(private val manualParity: MutableState<Int>) : Function0<Unit> {
  override fun invoke() {
    manualParity.value = 0
  }
}
