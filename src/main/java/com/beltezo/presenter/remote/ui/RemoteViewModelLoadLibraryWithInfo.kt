/*
 * Loads the item lists for all library tabs together with the server info, running every request
 * concurrently in the given scope.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.LibraryTab
import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.PresenterApi
import com.beltezo.presenter.remote.data.ServerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun loadLibraryWithInfo(
    scope: CoroutineScope,
    api: PresenterApi,
): Pair<Map<LibraryTab, List<MediaItem>>, ServerInfo?> {
    // Started first so it runs alongside the tab requests; a failure comes back as null.
    val serverInfoDeferred = scope.async { loadServerInfo(api) }
    // One request per LibraryTab entry; toMap builds the map from the pair each request returns.
    val items = LibraryTab.entries
        .map { tab -> scope.async { loadTabList(tab, api) } }
        .awaitAll()
        .toMap()
    return items to serverInfoDeferred.await()
}
