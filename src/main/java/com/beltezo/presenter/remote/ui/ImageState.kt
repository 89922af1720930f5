package com.beltezo.presenter.remote.ui

import java.io.File

/** Local image resolution: downloaded, still fetching, or unavailable. */
internal sealed interface ImageState {
    /** Still being fetched. */
    data object Loading : ImageState
    /**
     * Downloaded and available as this local file.
     */
    data class Ready(val file: File) : ImageState
    /** Not available. */
    data object Missing : ImageState
}
