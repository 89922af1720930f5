package com.beltezo.presenter.remote.ui

/**
 * A key function that returns null for every item.
 */
private object DefaultItemKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
