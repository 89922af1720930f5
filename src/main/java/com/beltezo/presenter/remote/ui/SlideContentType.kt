/*
 * Gives every slide index a null content type after reading that item.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.DisplayItem

internal class SlideContentType(private val items: List<DisplayItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
