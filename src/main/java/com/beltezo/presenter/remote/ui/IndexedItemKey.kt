package com.beltezo.presenter.remote.ui

private class IndexedItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Applies key to the item at index p1; throws if p1 is outside items.
   */
  override fun invoke(p1: Int): Any? = key(items[p1])
}
