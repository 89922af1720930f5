/*
 * Turns a slide index into a list key by passing the index and the slide at it to key.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.SlideDraft

internal class SongSlideKey(val key: (index: Int, item: SlideDraft) -> Any, val items: List<SlideDraft>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
