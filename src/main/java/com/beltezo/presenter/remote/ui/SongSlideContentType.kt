/*
 * Gives every slide index a null content type, after reading items at that index.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.SlideDraft

internal class SongSlideContentType(val items: List<SlideDraft>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
