package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibrarySnapshot
import com.beltezo.presenter.remote.data.PresenterApi

internal suspend fun refreshBibles(model: RemoteViewModel, updated: LibrarySnapshot, api: PresenterApi) {
    // A failed fetch leaves the stored snapshot untouched.
    val bibles = runCatching { api.getBibles() }.getOrNull() ?: return
    // Nothing stored yet means there is nothing to update.
    val current = model.snapshot ?: return
    // Only store the bibles if the snapshot still belongs to the same library and they changed.
    if (current.key == updated.key && current.bibles != bibles) {
        model.save(current.copy(bibles = bibles))
    }
}
