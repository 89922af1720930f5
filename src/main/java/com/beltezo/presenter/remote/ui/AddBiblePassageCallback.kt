/*
 * Wraps the view model's addBiblePassage as a seven-argument function object, so it can be passed
 * wherever that plain function type is expected; every argument is forwarded unchanged and in the
 * same order.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleIndex
import com.beltezo.presenter.remote.data.BibleVerse
import com.beltezo.presenter.remote.data.SlideLayout

internal class AddBiblePassageCallback(
    private val viewModel: RemoteViewModel,
) : (BibleIndex, BibleBook, Int, Int, Int, SlideLayout, List<BibleVerse>?) -> Unit {
    override fun invoke(
        index: BibleIndex,
        book: BibleBook,
        chapter: Int,
        startVerse: Int,
        endVerse: Int,
        layout: SlideLayout,
        verses: List<BibleVerse>?,
    ) {
        viewModel.addBiblePassage(index, book, chapter, startVerse, endVerse, layout, verses)
    }
}
