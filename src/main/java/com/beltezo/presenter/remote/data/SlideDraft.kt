package com.beltezo.presenter.remote.data

import java.util.concurrent.atomic.AtomicLong

/** A slide being authored — a title, its text, an optional [base] item, and an id that
 *  tells drafts apart even when their title and text are the same. */
data class SlideDraft(
    val title: String,
    val text: String,
    val base: DisplayItem? = null,
    val id: Long = nextId.incrementAndGet(),
) {
    private companion object {
        /**
         * Shared by all drafts in the process, so ids start at 1, and copy() keeps the existing
         * id.
         */
        val nextId = AtomicLong()
    }
}
