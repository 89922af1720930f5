package com.beltezo.presenter.remote.ui

import java.io.File

/** Provides slide image files by source. */
interface SlideImages {
    /** The already-available image for this source, if any. */
    fun cached(source: String): File?
    /** Loads the image (or returns the cached file). */
    suspend fun load(source: String): File?
}
