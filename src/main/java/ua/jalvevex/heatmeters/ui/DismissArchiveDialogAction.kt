/*
 * A no-argument callback that hides the archive dialog by setting its shared flag to false.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState

class DismissArchiveDialogAction(
    private val showArchiveDialog: MutableState<Boolean>
) : Function0<Unit> {
  public override fun invoke() {
    showArchiveDialog.value = false
  }
}
