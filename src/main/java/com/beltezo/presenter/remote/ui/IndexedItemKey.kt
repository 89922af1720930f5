package com.beltezo.presenter.remote.ui

private class IndexedItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Applies key to the item at index; throws if index is outside items.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
