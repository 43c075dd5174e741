// Stand-in: androidx.lifecycle.AndroidViewModel (the Android lifecycle AAR is not served here). A ViewModel
// of the desktop lifecycle-viewmodel that holds its Application; only getApplication, which the code calls.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    open fun <T : Application> getApplication(): T = application as T
}
