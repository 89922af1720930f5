/*
 * Key function that returns null for every item it is given.
 */
package com.beltezo.presenter.remote.ui

private object DefaultItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
