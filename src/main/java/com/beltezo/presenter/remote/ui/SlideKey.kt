/*
 * Builds a lazy-list key for an index by passing the index and its item to key.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.DisplayItem

internal class SlideKey(
    private val key: (Int, DisplayItem) -> Any,
    private val items: List<DisplayItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
