/*
 * Supplies ViewModelProvider with RemoteViewModel instances built from the application, target and
 * offline key captured at construction; the target and key may be null.
 */
package com.beltezo.presenter.remote

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.beltezo.presenter.remote.ui.RemoteViewModel
import com.beltezo.presenter.remote.ui.ServerTarget

/** Creates [RemoteViewModel] for the given target and optional offline key. */
internal class RemoteViewModelFactory(
    private val app: Application,
    private val target: ServerTarget?,
    private val offlineKey: String?
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because a RemoteViewModel is returned whatever modelClass names.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RemoteViewModel(app, target, offlineKey) as T
}
