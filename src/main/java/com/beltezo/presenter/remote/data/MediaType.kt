/*
 * Maps the integer media type ids decoded in MediaItem to named values.
 */
package com.beltezo.presenter.remote.data

/**
 * Keep ids unique, since from returns the first match.
 */
enum class MediaType(val id: Int) {
    Song(0),
    Video(1),
    PowerPoint(2),
    BiblePassage(3),
    CameraFeed(4),
    Mp3File(5);

    companion object {
        // Unknown ids fall back to Song.
        fun from(id: Int): MediaType =
            entries.firstOrNull { it.id == id } ?: Song
    }
}
