/*
 * Holds an editable working copy of a song as a list of slides plus an optional play order made of
 * slide ids, and converts it to and from MediaItem. Each edit returns a new copy. Adding, removing
 * and pasting slides keep the play order pointing at current slide ids, while moving a slide
 * changes only the list. from builds a draft from a saved song, and toMediaItem writes the draft
 * back, expanding the play order into played slides.
 */
package com.beltezo.presenter.remote.data

data class SongDraft(
    val name: String = "",
    val category: String = "",
    val author: String = "",
    val copyright: String = "",
    val ccli: String = "",
    val slides: List<SlideDraft> = listOf(SlideDraft(title = defaultTitle(0), text = "")),
    val order: List<Long> = emptyList()
) {
    /**
     * An empty order means the slides play in list order, so no arrangement is needed.
     */
    val arranged: Boolean get() = order.isNotEmpty()

    /** Slide numbers of the play order, e.g. "1, 2, 1". */
    val orderText: String
        get() = order.mapNotNull { id -> slides.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.plus(1) }
            .joinToString(", ")

    // Slide edits keep the play order in sync with the slides' stable ids.

    fun addSlide(): SongDraft {
        // The title is numbered from the current count, e.g. two existing slides give "Verse 3".
        val slide = SlideDraft(title = defaultTitle(slides.size), text = "")
        // The new slide joins the order only when the draft is arranged; unarranged drafts already
        // play every slide.
        return copy(slides = slides + slide, order = if (arranged) order + slide.id else order)
    }

    fun removeSlide(index: Int): SongDraft {
        // The last remaining slide is never removed, so a draft always keeps at least one slide.
        if (slides.size <= 1 || index !in slides.indices) return this
        val id = slides[index].id
        // Every occurrence of the id leaves the order, e.g. a play order A, B, A becomes B after
        // removing slide A.
        return copy(
            slides = slides.filterIndexed { i, _ -> i != index },
            order = order.filterNot { it == id }
        )
    }

    fun moveSlide(from: Int, to: Int): SongDraft {
        if (from !in slides.indices || to !in slides.indices || from == to) return this
        // removeAt runs first and the insert uses the shortened list, so moving 0 to 2 in [A, B,
        // C] gives [B, C, A]; the id-based order keeps the same play sequence.
        val moved = slides.toMutableList().apply { add(to, removeAt(from)) }
        return copy(slides = moved)
    }

    /**
     * A null argument keeps that field, and an out-of-range index leaves every slide unchanged.
     */
    fun updateSlide(index: Int, title: String? = null, text: String? = null): SongDraft =
        copy(slides = slides.mapIndexed { i, s ->
            if (i != index) s else s.copy(title = title ?: s.title, text = text ?: s.text)
        })

    /**
     * Matches by id rather than by equality, so an edited copy of a slide is still found; returns
     * -1 when absent.
     */
    fun indexOf(slide: SlideDraft): Int = slides.indexOfFirst { it.id == slide.id }

    /** Append (or fill) slides from pasted words, a blank line making a new slide. */
    fun withPastedWords(words: String): SongDraft {
        val blocks = splitIntoSlides(words)
        if (blocks.isEmpty()) return this
        // When every slide is blank, the pasted blocks replace them, titles restart at "Verse 1",
        // and the order is cleared.
        val fillsOnlyDefault = slides.all { it.text.isBlank() }
        val added = blocks.mapIndexed { i, text ->
            SlideDraft(text = text, title = defaultTitle((if (fillsOnlyDefault) 0 else slides.size) + i))
        }
        return if (fillsOnlyDefault)
            copy(slides = added, order = emptyList())
        else
            copy(
                slides = slides + added,
                order = if (arranged) order + added.map { it.id } else order
            )
    }

    /**
     * Saves the working copy as a MediaItem. Text edits write through to the
     * boxes they came from (styling intact); new slides take their background,
     * copyright notice and alignment from the first slide of the original.
     */
    fun toMediaItem(original: MediaItem? = null): MediaItem {
        // The style source is the first verse when the original is arranged, otherwise its first
        // item; it is null without an original.
        val style = (original?.verses?.takeIf { original.order.isNotEmpty() } ?: original?.items)?.firstOrNull()
        val items = slides.map { slide ->
            (slide.base ?: newSlide(style)).copy(title = slide.title.trim(), text = slide.text.trimEnd())
        }
        // Converts ids to list indices and drops ids that no longer match a slide.
        val played = order.mapNotNull { id -> slides.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
        // An order such as [0, 1, 2] over three slides is plain sequence and is saved unarranged,
        // while [0, 1, 0] is kept.
        val arrangement = if (played == items.indices.toList()) emptyList() else played
        return MediaItem(
            name = name.trim(),
            category = category.trim().ifEmpty { "Misc" },
            mediaTypeId = MediaType.Song.id,
            items = if (arrangement.isEmpty()) items else played(items, arrangement),
            author = author.trim(),
            copyright = copyright.trim(),
            ccli = ccli.trim(),
            verses = if (arrangement.isEmpty()) emptyList() else items,
            order = arrangement
        )
    }

    companion object {
        fun defaultTitle(index: Int) = "Verse ${index + 1}"

        fun from(song: MediaItem): SongDraft {
            // Verses are used only together with a non-empty order; otherwise the items are taken
            // as the slides.
            val arrangedAlready = song.verses.isNotEmpty() && song.order.isNotEmpty()
            val source = if (arrangedAlready) song.verses else song.items
            val drafted = source.map { SlideDraft(title = it.title, text = it.text.replace("\r\n", "\n"), base = it) }
            // A "Misc" category appears empty in the draft, and toMediaItem turns an empty
            // category back into "Misc".
            return SongDraft(
                name = song.name,
                category = song.category.takeUnless { it.equals("Misc", ignoreCase = true) } ?: "",
                author = song.author,
                copyright = song.copyright,
                ccli = song.ccli,
                slides = drafted.ifEmpty { listOf(SlideDraft(title = defaultTitle(0), text = "")) },
                order = if (arrangedAlready) song.order.mapNotNull { drafted.getOrNull(it)?.id } else emptyList()
            )
        }

        /**
         * Blank-line-separated blocks of pasted text become slides. A line
         * holding only spaces or tabs counts as blank.
         */
        fun splitIntoSlides(words: String): List<String> =
            words.replace("\r\n", "\n")
                .split(Regex("\n(?:[ \t]*\n)+"))
                .map { it.trim('\n').trimEnd() }
                .filter { it.isNotBlank() }

        /**
         * Without a template, every style field falls back to 0 or an empty string.
         */
        private fun newSlide(template: DisplayItem?) = DisplayItem(
            textAlignment = template?.textAlignment ?: 0,
            copyrightNotice = template?.copyrightNotice ?: "",
            backgroundImageSource = template?.backgroundImageSource ?: "",
            backgroundVideoSource = template?.backgroundVideoSource ?: "",
            defaultBackgroundImageSource = template?.defaultBackgroundImageSource ?: "",
            backgroundColourCode = template?.backgroundColourCode ?: "",
            defaultBackgroundColourCode = template?.defaultBackgroundColourCode ?: ""
        )

        /** Expands the play order into slides, numbering repeated verses as "Title (n)". */
        private fun played(verses: List<DisplayItem>, order: List<Int>): List<DisplayItem> {
            // Only verses that occur more than once get numbered, e.g. order [0, 1, 0] gives
            // "Verse 1 (1)", "Verse 2", "Verse 1 (2)".
            val totals = order.groupingBy { it }.eachCount()
            val taken = mutableMapOf<Int, Int>()
            return order.map { index ->
                val n = (taken[index] ?: 0) + 1
                taken[index] = n
                val verse = verses[index]
                if (totals.getValue(index) > 1) verse.copy(title = "${verse.title} ($n)") else verse
            }
        }
    }
}
