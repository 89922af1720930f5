/*
 * Exercises SongDraft's transforms: pasting words into slides; adding, moving and removing slides
 * while the arranged order follows them; and converting to and from MediaItem. The order is
 * compared through orderText, which lists 1-based slide positions joined by commas, so [a, b, a]
 * reads 1, 2, 1.
 */
package com.beltezo.presenter.remote.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SongDraftTest {
    private val SongDraft.texts get() = slides.map { it.text }
    private val SongDraft.titles get() = slides.map { it.title }

    @Test fun pastedWords() {
        // Blank lines (even holding spaces/tabs, CRLF too) separate slides; they replace the blank default slide.
        val draft = SongDraft().withPastedWords("\nL1\nL2  \n \t\nL3\r\n\r\n\r\nL4\n")
        assertEquals(listOf("L1\nL2", "L3", "L4"), draft.texts)
        assertEquals(listOf("Verse 1", "Verse 2", "Verse 3"), draft.titles)
        assertSame(draft, draft.withPastedWords(" \n\n\t"))
        // Once there are words, a paste appends, numbering on and extending an arranged order.
        val arranged = draft.copy(order = listOf(draft.slides[0].id)).withPastedWords("L5\n\nL6")
        assertEquals(listOf("Verse 4", "Verse 5"), arranged.titles.takeLast(2))
        assertEquals("1, 4, 5", arranged.orderText)
    }

    @Test fun addMoveRemoveKeepArrangedOrder() {
        val d = SongDraft().withPastedWords("a\n\nb\n\nc")
        val (a, b) = d.slides
        assertEquals(emptyList<Long>(), d.addSlide().order)
        val arranged = d.copy(order = listOf(a.id, b.id, a.id)).addSlide()
        assertEquals("Verse 4", arranged.slides.last().title)
        assertEquals("1, 2, 1, 4", arranged.orderText)
        val moved = arranged.moveSlide(0, 2)
        assertEquals(listOf("b", "c", "a", ""), moved.texts)
        // Slide a moved from position 1 to 3, so both of its order entries now read 3, while b
        // becomes 1.
        assertEquals("3, 1, 3, 4", moved.orderText)
        val removed = moved.removeSlide(2)
        assertEquals(listOf("b", "c", ""), removed.texts)
        // Removing a drops both of its order entries, leaving b and the slide added earlier.
        assertEquals(listOf(b.id, arranged.slides.last().id), removed.order)
        val single = SongDraft()
        assertSame(single, single.removeSlide(0))
    }

    @Test fun toMediaItemAndFromRoundTrip() {
        val v1 = DisplayItem(title = "Verse 1", text = "a\r\nx", backgroundImageSource = "bg.jpg", textAlignment = 2)
        val original = MediaItem(
            name = "Song", category = "Misc", items = listOf(v1), verses = listOf(v1, DisplayItem("Chorus", "b")),
            order = listOf(0, 1, 0),
        )
        val draft = SongDraft.from(original)
        // from leaves the category blank, yet toMediaItem(original) below is expected to give Misc
        // back.
        assertEquals("", draft.category)
        assertEquals(listOf("a\nx", "b"), draft.texts)
        assertEquals("1, 2, 1", draft.orderText)

        val edited = draft.addSlide().updateSlide(2, title = " Bridge ", text = "c\n")
        // The new slide is trimmed to Bridge and c, and takes v1's background and alignment. The
        // order indexes verses, so the appended slide is 2. Items list the slides in play order,
        // numbering repeated titles.
        val item = edited.toMediaItem(original)
        val bridge = DisplayItem(title = "Bridge", text = "c", backgroundImageSource = "bg.jpg", textAlignment = 2)
        assertEquals("Misc", item.category)
        assertEquals(listOf(v1.copy(text = "a\nx"), DisplayItem("Chorus", "b"), bridge), item.verses)
        assertEquals(listOf(0, 1, 0, 2), item.order)
        assertEquals(listOf("Verse 1 (1)", "Chorus", "Verse 1 (2)", "Bridge"), item.items.map { it.title })
        assertEquals("1, 2, 1, 3", SongDraft.from(item).orderText)

        // An order playing every slide once, in sequence, saves as unarranged.
        val plain = edited.copy(order = edited.slides.map { it.id }).toMediaItem(original)
        // With no order there are no verses either, and items hold just the three slides.
        assertEquals(emptyList<Int>(), plain.order)
        assertEquals(emptyList<DisplayItem>(), plain.verses)
        assertEquals(listOf("Verse 1", "Chorus", "Bridge"), plain.items.map { it.title })
    }
}
