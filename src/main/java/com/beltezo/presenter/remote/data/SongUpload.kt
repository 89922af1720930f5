/*
 * Turns a song MediaItem into a serializable SongUpload payload, flattening its slides into
 * SlideUpload entries and sending file names without their directories. Background settings for
 * the whole song are taken from the first slide only.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class SongUpload(
    val name: String,
    val category: String,
    val author: String,
    val copyright: String,
    val ccli: String,
    val backgroundImage: String,
    val backgroundVideo: String,
    val backgroundColour: String,
    val slides: List<SlideUpload>,
    val order: List<Int> = emptyList(),
) {
    companion object {
        fun from(song: MediaItem): SongUpload {
            // Verses are used only when an order is also present, so a song with verses but an
            // empty order falls back to its items and uploads an empty order.
            val hasVerseLayout = song.verses.isNotEmpty() && song.order.isNotEmpty()
            val slideItems = if (hasVerseLayout) song.verses else song.items
            // With no slides, first is null, so all three background fields become empty strings.
            val first = slideItems.firstOrNull()
            // Only each slide's image path is shortened to a file name; the other slide fields
            // pass through unchanged.
            return SongUpload(
                name = song.name,
                category = song.category,
                author = song.author,
                copyright = song.copyright,
                ccli = song.ccli,
                backgroundImage = fileName(first?.backgroundImageSource.orEmpty()),
                backgroundVideo = fileName(first?.backgroundVideoSource.orEmpty()),
                // A fully transparent white background counts as no colour
                backgroundColour = first?.backgroundColourCode.orEmpty()
                    .takeIf { !it.equals("#00FFFFFF", ignoreCase = true) }
                    .orEmpty(),
                order = if (hasVerseLayout) song.order else emptyList(),
                slides = slideItems.map { item ->
                    SlideUpload(
                        item.title,
                        item.text,
                        item.bannerText,
                        fileName(item.imageSource),
                        item.embedCameraFeed,
                        item.displayLayout,
                        item.cameraLayout,
                        item.textAlignment,
                    )
                },
            )
        }

        // Strips any Windows or Unix directory part from a path
        private fun fileName(value: String): String = value.substringAfterLast('\\').substringAfterLast('/')
    }
}
