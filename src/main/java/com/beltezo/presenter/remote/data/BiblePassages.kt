/*
 * Turns a Bible passage into a MediaItem. The item carries a readable reference, a key that
 * combines the reference, version and layout, and the slides built from the verses. slides wraps
 * each verse into pieces no longer than a limit that depends on the layout, and uses splitToLines
 * to do the wrapping. For any layout except None, every slide also shows the reference as banner
 * text, and a Fill banner slide is added at the end.
 */
package com.beltezo.presenter.remote.data

import kotlin.math.ceil

object BiblePassages {
    private const val LIVE_STATE = 6

    fun reference(book: BibleBook, chapter: Int, from: Int, to: Int): String =
        if (from == to) "${book.name} $chapter:$from" else "${book.name} $chapter:$from-$to"

    fun key(reference: String, version: String, layout: SlideLayout): String =
        "##BIBLE##$reference##VERSION##$version##LAYOUT##${layout.name}##LIVESTATE##$LIVE_STATE"

    /**
     * When verses is null, the item still gets its name and key but has no slides.
     */
    fun item(reference: String, version: String, layout: SlideLayout, verses: List<BibleVerse>?) =
        MediaItem(
            name = reference,
            key = key(reference, version, layout),
            mediaTypeId = MediaType.BiblePassage.id,
            items = verses?.let { slides(reference, layout, it) } ?: emptyList(),
        )

    private fun slides(reference: String, layout: SlideLayout, verses: List<BibleVerse>): List<DisplayItem> {
        val banner = layout != SlideLayout.None
        // Edge layouts allow 127 characters per slide, corner layouts allow 191, and None or any
        // other layout allows 255.
        val maxCharacters = when (layout) {
            SlideLayout.Top,
            SlideLayout.Bottom,
            SlideLayout.Left,
            SlideLayout.Right -> 127
            SlideLayout.TopLeft,
            SlideLayout.TopRight,
            SlideLayout.BottomLeft,
            SlideLayout.BottomRight -> 191
            else -> 255
        }
        // For "John 3:16-18" this gives "John 3", so later verses are titled like "John 3:17".
        val referenceStart = reference.substringBefore(':')
        val items = mutableListOf<DisplayItem>()
        verses.forEachIndexed { verseIndex, verse ->
            val (ref, text) = if (verseIndex == 0) {
                // Only the first verse's text starts with the uppercased reference and a blank
                // line.
                reference to "${reference.uppercase()}\r\n\r\n${verse.number}) ${verse.text}"
            } else {
                "$referenceStart:${verse.number}" to "${verse.number}) ${verse.text}"
            }
            // Long text is spread evenly across slides: 300 characters with a limit of 127 needs 3
            // slides, so the width becomes 100 and no slide is left nearly empty.
            val lineWidth = if (text.length > maxCharacters) {
                val slideCount = ceil(text.length.toDouble() / maxCharacters).toInt()
                ceil(text.length.toDouble() / slideCount).toInt()
            } else {
                maxCharacters
            }
            splitToLines(text, lineWidth).forEach { line ->
                items += DisplayItem(
                    title = ref,
                    text = line,
                    bannerText = if (banner) reference else "",
                    displayLayout = layout.id,
                )
            }
        }
        if (banner) {
            items += DisplayItem(
                title = "$reference - Banner",
                bannerText = reference,
                imageSource = reference,
                displayLayout = SlideLayout.Fill.id,
            )
        }
        return items
    }

    /**
     * Greedy word wrap on single spaces. A word longer than the width is cut into width-sized
     * pieces, and its leftover starts the next line.
     */
    private fun splitToLines(text: String, maxLineLength: Int): List<String> {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        text.split(' ').forEach { originalWord ->
            var word = originalWord
            // The line already ends with a space, so that space counts toward the limit.
            if (word.length + line.length > maxLineLength) {
                if (line.isNotEmpty()) {
                    lines += line.toString().trim()
                    line.clear()
                }
                while (word.length > maxLineLength) {
                    lines += word.substring(0, maxLineLength)
                    word = word.substring(maxLineLength)
                }
                line.append(word).append(' ')
            } else {
                line.append(word).append(' ')
            }
        }
        // The last line is always added, so empty text still yields one empty line and therefore
        // one slide.
        lines += line.toString().trim()
        return lines
    }
}
