package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.MediaItem

/** Derives the content type of the item at an index via [contentType]. */
internal fun itemContentTypeLookupAlt(items: List<IndexedValue<MediaItem>>, contentType: (IndexedValue<MediaItem>) -> Any?): (Int) -> Any? =
    { idx -> contentType(items[idx]) }
