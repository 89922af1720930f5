package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.SongDraft

/**
 * Everything the song-details screen renders.
 *
 * [changed] is derived: it is false whenever the draft compares equal to the
 * initial one.
 */
data class SongEditor(
    val original: MediaItem?,
    /** The draft as opened; [changed] compares [draft] against this. */
    val initial: SongDraft,
    val draft: SongDraft,
    val error: String? = null,
) {
    /**
     * Computed on every read rather than stored, so copies never carry a stale value; original and
     * error play no part.
     */
    val changed: Boolean get() = draft != initial
}
