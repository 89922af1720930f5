package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.MediaItem

/** Derives the row key of the item at an index via [itemKey]. */
internal fun itemKeyLookup(items: List<IndexedValue<MediaItem>>, itemKey: (IndexedValue<MediaItem>) -> Any?): (Int) -> Any? =
    { idx -> items[idx].let(itemKey) }
