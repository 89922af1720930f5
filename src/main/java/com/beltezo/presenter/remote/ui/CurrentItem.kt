package com.beltezo.presenter.remote.ui

import com.beltezo.presenter.remote.data.MediaItem
import com.beltezo.presenter.remote.data.MediaType

/** The item on screen and its selected slide, or a preview. */
data class CurrentItem(
    val item: MediaItem,
    val serverTab: String,
    val selectedIndex: Int,
    val preview: Boolean = false,
    /** A local-library item: no embedded camera and no loop. */
    val local: Boolean = false,
) {
    val type: MediaType get() = item.mediaType

    /**
     * True when the slide has no stored image and the item is a video or a
     * camera feed.
     */
    fun isLiveView(slideIndex: Int): Boolean {
        // Previews never show a live view.
        if (preview) return false
        // An out-of-range index gives false rather than throwing.
        val slide = item.items.getOrNull(slideIndex) ?: return false
        // A stored image takes precedence over live playback.
        if (slide.imageSource.isNotBlank()) return false
        return type == MediaType.Video || type == MediaType.CameraFeed
    }

    /** The viewed slide embeds a camera feed. */
    val liveSlideHasCamera: Boolean
        get() = !preview && !local && item.items.getOrNull(selectedIndex)?.embedCameraFeed == true

    /** Looping only applies to Songs. */
    val canLoop: Boolean get() = !preview && !local && type == MediaType.Song
    /** Zoom applies to camera feeds and slides that embed a camera. */
    val canZoom: Boolean get() = !preview && (type == MediaType.CameraFeed || liveSlideHasCamera)
    /**
     * Volume can only be set for videos and MP3 files, never in preview.
     */
    val canSetVolume: Boolean get() = !preview && (type == MediaType.Video || type == MediaType.Mp3File)
}
