/*
 * Exposes the view model's suspending chapter loader as a suspend function type; it must be called
 * from a coroutine and returns the view model's null result as is.
 */
package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.BibleBook
import com.beltezo.presenter.remote.data.BibleChapter
import com.beltezo.presenter.remote.data.BibleIndex

internal class LoadBibleChapterCallback(
    private val viewModel: RemoteViewModel,
) : suspend (BibleIndex, BibleBook, Int) -> BibleChapter? {
    override suspend fun invoke(index: BibleIndex, book: BibleBook, chapter: Int): BibleChapter? {
        return viewModel.loadBibleChapter(index, book, chapter)
    }
}
